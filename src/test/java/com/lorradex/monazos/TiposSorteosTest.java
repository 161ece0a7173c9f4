/*
 * Exercises the draw-type settings screen: its list of seeded types, adding, deleting and editing
 * payouts through dialogs, setting the allowed hour behind a password, and the restricted-numbers
 * screen opened from a row. The helpers lay the RecyclerView out at a fixed size before each
 * lookup and tap a view inside a row. They then fill a dialog's input and press its positive
 * button, waiting on Fixtures.idle after every click. Each check reads both the screen and the
 * tipossorteo or numsrestring table through Fixtures.query, so a change that shows only on screen
 * or only in the database fails.
 */
package com.lorradex.monazos;

import static com.lorradex.monazos.Fixtures.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TiposSorteosTest {

    private TiposSorteos screen;

    @Before
    public void setUp() throws Exception {
        Fixtures.freshDatabase();
        // Gives type 2 an hour, so the list shows both forms: a set hour and the prompt for a
        // missing one.
        Fixtures.db().executeSql("update tipossorteo set hora_bloqueo='12:30' where id=2");
        screen = Robolectric.buildActivity(TiposSorteos.class).setup().visible().get();
    }

    private static void layout(View view) {
        // Laid out by hand so every row has a bound view holder; 6000 px is tall enough for all
        // rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 6000);
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.RV_tiposSorteo);
        // Laid out again on every call, so rows added or removed by the previous action are bound
        // before lookup.
        layout(list);
        return list;
    }

    /** id, name, payouts and hour of row i, joined by '|'. */
    private String row(int i) {
        View v = list().findViewHolderForAdapterPosition(i).itemView;
        String text = "";
        for (int id : new int[] {R.id.lbl_idsorteo, R.id.lbl_nombre, R.id.lbl_retorno, R.id.lbl_retornodos,
                R.id.txt_hora_bloqueo}) {
            // No separator after the last field, giving for example "1|Dia Orden|750|0|Establecer
            // Hora Permitida".
            text += ((TextView) v.findViewById(id)).getText() + (id == R.id.txt_hora_bloqueo ? "" : "|");
        }
        return text;
    }

    private void tap(int i, int id) {
        list().findViewHolderForAdapterPosition(i).itemView.findViewById(id).performClick();
        Fixtures.idle();
    }

    /** Taps view id of row i and answers the dialog it opens with value. */
    private void answer(int i, int id, String value) {
        tap(i, id);
        enter(ShadowDialog.getLatestDialog(), value);
    }

    private static void enter(Dialog dialog, String value) {
        // The single-input dialogs all use the editTextDialogUserInput field.
        type(dialog, R.id.editTextDialogUserInput, value);
        ok(dialog);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void ok(Dialog dialog) {
        // button1 is the positive button of the platform dialog layout.
        dialog.findViewById(android.R.id.button1).performClick();
        Fixtures.idle();
    }

    @Test
    public void listsSeededTypesWithPayoutsAndHour() {
        // Eight seeded types; the second payout shows 0 unless a type has one, like type 8's 15.
        assertEquals(8, list().getAdapter().getItemCount());
        assertEquals("1|Dia Orden|750|0|Establecer Hora Permitida", row(0));
        assertEquals("2|Dia Desorden|100|0|Hora permitida: 12:30", row(1));
        assertEquals("8|Noche Orden Últimos Dos|500|15|Establecer Hora Permitida", row(7));
    }

    @Test
    public void addsTypeAndRefusesBlankField() {
        screen.findViewById(R.id.btn_agrega).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.txt_nombre, "Tarde Orden");
        type(dialog, R.id.txt_monto, "80");
        type(dialog, R.id.txt_montodos, "10");
        // The new type takes id 9, the next after the eight seeded ones.
        ok(dialog);
        assertEquals("9|Tarde Orden|80|10|Establecer Hora Permitida", row(8));
        assertEquals("Tarde Orden|80|10", query("select descripcion||'|'||retorno||'|'||retornosegundo from tipossorteo where id=9"));

        screen.findViewById(R.id.btn_agrega).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.txt_nombre, "Sin retorno");
        type(dialog, R.id.txt_monto, "80");
        // A space counts as blank: the dialog is refused with a toast and the table keeps nine
        // rows.
        type(dialog, R.id.txt_montodos, " ");
        ok(dialog);
        assertEquals("La Descripción o retornos No Puede Estar en Blanco", ShadowToast.getTextOfLatestToast());
        assertEquals(9, list().getAdapter().getItemCount());
        assertEquals("9", query("select count(*) from tipossorteo"));
    }

    @Test
    public void deletesTypeUnlessItHasSales() {
        // A sale on type 3, the third row, blocks its deletion even after the confirmation.
        Fixtures.saveTicket(3, "Ana", "01-01-2025", "V", new int[] {100, 1, 2, 3});
        tap(2, R.id.btn_elimina);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("El sorteo ya registra ventas, no se puede eliminar.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", query("select count(*) from tipossorteo where id=3"));
        assertEquals(8, list().getAdapter().getItemCount());

        tap(0, R.id.btn_elimina);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("0", query("select count(*) from tipossorteo where id=1"));
        assertEquals(7, list().getAdapter().getItemCount());
        // With type 1 gone, type 2 moves up to position 0.
        assertEquals("2|Dia Desorden|100|0|Hora permitida: 12:30", row(0));
    }

    @Test
    public void editsBothPayoutsAndRefusesBlank() {
        answer(0, R.id.lbl_retorno, "800");
        answer(0, R.id.lbl_retornodos, "30");
        assertEquals("1|Dia Orden|800|30|Establecer Hora Permitida", row(0));
        assertEquals("800|30", query("select retorno||'|'||retornosegundo from tipossorteo where id=1"));

        // Blank input keeps the last saved payout of 800.
        answer(0, R.id.lbl_retorno, " ");
        assertEquals("El Monto No Puede Estar en Blanco", ShadowToast.getTextOfLatestToast());
        assertEquals("800", query("select retorno from tipossorteo where id=1"));
    }

    @Test
    public void setsAllowedHourOnlyWithPassword() {
        // A wrong password shows a toast and opens no time picker; the hour stays null.
        answer(0, R.id.txt_hora_bloqueo, "otra");
        assertEquals("Contraseña Inválida", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        assertEquals(null, query("select hora_bloqueo from tipossorteo where id=1"));

        // The accepted password opens a TimePickerDialog; 9:05 is stored and shown unpadded as
        // 9:5.
        answer(0, R.id.txt_hora_bloqueo, "PASSWORD_PLACEHOLDER");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        ok(picker);
        assertEquals("9:5", query("select hora_bloqueo from tipossorteo where id=1"));
        assertEquals("1|Dia Orden|750|0|Hora permitida: 9:5", row(0));
    }

    @Test
    public void restrictsNumbersOfTheDrawThroughContextMenu() {
        // The restrictions button on type 3's row starts resta; the intent is handed to a new
        // activity, which lists the numbers 0 to 99 as strings.
        tap(2, R.id.btn_restringidos);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        resta restricted = Robolectric.buildActivity(resta.class, intent).setup().visible().get();
        assertEquals("3-Dia Orden Desorden", ((TextView) restricted.findViewById(R.id.txt_sorteo_restring)).getText());
        ListView numbers = restricted.findViewById(R.id.listv_restring);
        assertEquals(100, numbers.getCount());
        assertEquals("99", numbers.getItemAtPosition(99));

        // Context item 2 blocks number 5, item 0 sets an allowed amount and item 1 a percentage,
        // each adding to the label and stored as 100, 40 and S; item 3 then removes the
        // restriction and its table row.
        menu(numbers, 2, null);
        assertEquals("5(Bloqueado)", numbers.getItemAtPosition(5));
        menu(numbers, 0, "100");
        assertEquals("5-monto:100(Bloqueado)", numbers.getItemAtPosition(5));
        menu(numbers, 1, "40");
        assertEquals("5-monto:100-porcentaje:40(Bloqueado)", numbers.getItemAtPosition(5));
        assertTrue(numbers.isItemChecked(5));
        assertEquals(1, numbers.getCheckedItemCount());
        assertEquals("100|40|S", query("select montopermitido||'|'||porcentaje||'|'||bloquear from numsrestring where sorteo=3 and numero='5'"));
        menu(numbers, 3, null);
        assertEquals("5", numbers.getItemAtPosition(5));
        assertEquals("0", query("select count(*) from numsrestring"));
    }

    /** Opens number 5's context menu, picks item, and answers its dialog with value if any. */
    private static void menu(ListView numbers, int item, String value) {
        // A ListView only has children for visible rows, so it is laid out first and number 5's
        // child is found by subtracting the first visible position.
        layout(numbers);
        // showContextMenuForChild returns false when no menu was shown.
        assertTrue(numbers.showContextMenuForChild(numbers.getChildAt(5 - numbers.getFirstVisiblePosition())));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Fixtures.idle();
        if (value != null) {
            enter(ShadowAlertDialog.getLatestAlertDialog(), value);
        }
    }
}
