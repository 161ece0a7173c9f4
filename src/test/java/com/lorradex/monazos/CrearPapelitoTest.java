/*
 * Robolectric tests for the CrearPapelito sales screen: entering plays with the amount rules,
 * saving an invoice header with its detail rows, printing one or two copies over Bluetooth,
 * copying, annulling and scanning invoices, and opening the other screens from the menu. Small
 * helpers type values, press buttons, drain pending work with Fixtures.idle and read the list back
 * as text. Each test starts from a fresh database, and settings changed in the middle of a test
 * apply to the actions that follow.
 */
package com.lorradex.monazos;

import static com.lorradex.monazos.Fixtures.idle;
import static com.lorradex.monazos.Fixtures.query;
import static com.lorradex.monazos.Fixtures.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrearPapelitoTest {

    /**
     * Same day pattern the queries use with strftime('%d-%m-%Y'), for example "31-01-2020"; it is
     * fixed when the class loads.
     */
    static final String TODAY = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
    /**
     * Receives every byte written to sockets made by ReconnectingDevice; it is static and never
     * cleared, so all tests using that shadow share it.
     */
    static final ByteArrayOutputStream SECOND = new ByteArrayOutputStream();

    /** A reconnect gets a new socket (Robolectric's one static socket stays closed). */
    @Implements(BluetoothDevice.class)
    public static class ReconnectingDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) {
            // Each call makes a new unconnected socket, so a second print after the first socket
            // closes still has a stream to write to.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // Only the three-argument write is overridden, and it copies the bytes into SECOND
            // instead of passing them down the pipe.
            shadowOf(socket).setOutputStream(new PipedOutputStream() {
                @Override
                public void write(byte[] b, int off, int len) {
                    SECOND.write(b, off, len);
                }
            });
            return socket;
        }
    }

    /** A text toast has a view, as on devices for target SDK 28. */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Building on ShadowToast.makeText keeps the toast recorded, so getTextOfLatestToast
            // still sees it.
            Toast toast = ShadowToast.makeText(context, text, duration);
            FrameLayout view = new FrameLayout(context);
            TextView message = new TextView(context);
            // The inner view carries android.R.id.message so that code looking up the toast's
            // message view finds one.
            message.setId(android.R.id.message);
            view.addView(message);
            toast.setView(view);
            return toast;
        }
    }

    @Before
    public void setUp() throws Exception {
        Fixtures.freshDatabase();
    }

    private CrearPapelito open(Intent intent) {
        // setup drives the activity through create, start and resume; a null intent opens the
        // plain sales screen.
        CrearPapelito a = Robolectric.buildActivity(CrearPapelito.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Sets the text directly, with no focus change or key events.
     */
    private void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Amount and three numbers, then the add button unless a fifth value is given. */
    private void play(Activity a, String... values) {
        // values[0] is the amount and values[1..3] the three numbers, in the order play writes
        // them.
        int[] fields = {R.id.txtmonto, R.id.txtnumero, R.id.txtnumerodos, R.id.txtnumerotres};
        for (int i = 0; i < fields.length; i++) {
            type(a, fields[i], values[i]);
        }
        // A fifth value is never read; only the number of values decides whether the add button is
        // pressed.
        if (values.length == 4) {
            a.findViewById(R.id.boton_agreganums).performClick();
        }
    }

    /** A client and two plays of 20 and 10, then a click (print) or a long press (save only). */
    private CrearPapelito sell(boolean print) {
        CrearPapelito a = open(null);
        type(a, R.id.txtcliente, "Luis");
        play(a, "20", "4", "5", "6");
        play(a, "10", "7", "8", "9");
        View button = a.findViewById(R.id.btnimprimir);
        // A click saves and prints, and a long press only saves.
        boolean pressed = print ? button.performClick() : button.performLongClick();
        idle();
        return a;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Each row as "numbers|amount|sales so far", then the total. */
    private String rows(Activity a) {
        // Idling first lets the RecyclerView lay out rows added by earlier actions; only laid-out
        // child views are read.
        idle();
        RecyclerView list = a.findViewById(R.id.RV_artis);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(text(row, R.id.lbl_numero)).append('|').append(text(row, R.id.lbl_monto)).append('|')
                    .append(text(row, R.id.lbl_ventasnum)).append("; ");
        }
        // The total label sits outside the list, so it is read from the window.
        return out.append(text(a.getWindow().getDecorView(), R.id.lbltotalapagar)).toString();
    }

    /** Opens a menu item's invoice-number dialog, types the number and presses OK. */
    private void ask(CrearPapelito a, int item, String number) {
        shadowOf(a).clickMenuItem(item);
        // The invoice number is typed into the dialog's editTextDialogUserInput_cn field before OK
        // is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput_cn)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void addPlaysShowsSalesSoFarDeletesAndTotals() {
        Fixtures.saveTicket(1, "Ana", TODAY, "V", new int[] {100, 1, 2, 3});
        CrearPapelito a = open(null);
        play(a, "50", "1", "2", "3");
        play(a, "20", "7", "8", "9", "noClick");
        ((EditText) a.findViewById(R.id.txtnumerotres)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("1 2 3|50|Ventas Del 1, 2 y 3: ₡100; 7 8 9|20|Ventas Del 7, 8 y 9: ₡0; Total a Pagar: ₡70",
                rows(a));
        ((RecyclerView) a.findViewById(R.id.RV_artis)).getChildAt(0).findViewById(R.id.btn_elimina).performClick();
        assertEquals("7 8 9|20|Ventas Del 7, 8 y 9: ₡0; Total a Pagar: ₡20", rows(a));
    }

    @Test
    public void amountRuleAndRepeatedPlaySumsOrReplaces() {
        CrearPapelito a = open(null);
        play(a, "7", "1", "2", "3");
        assertEquals("Monto invalido,solo se permiten multiplos de 5", toast());
        play(a, "0", "1", "2", "3");
        assertEquals("Monto invalido,venta mínima ₡5", toast());
        assertEquals("Total a Pagar: ₡0", rows(a));
        play(a, "10", "1", "2", "3");
        play(a, "15", "1", "2", "3");
        assertEquals("1 2 3|25|Ventas Del 1, 2 y 3: ₡0; Total a Pagar: ₡25", rows(a));
        setting("sumarmontos", "no");
        play(a, "5", "1", "2", "3");
        assertEquals("1 2 3|5|Ventas Del 1, 2 y 3: ₡0; Total a Pagar: ₡5", rows(a));
    }

    @Test
    public void longPressSavesHeaderAndOneDetailPerPlay() {
        // Saving the two plays of 20 and 10 must create header 1 for draw 1 with estado V and
        // monto 30, plus one detail row per play.
        sell(false);
        assertEquals("La Factura fue Ingresada al Sistema.", dialogMessage());
        assertEquals("1|1|Luis|V|30", query("select id||'|'||tiposorteo||'|'||cliente||'|'||estado||'|'||monto"
                + " from ventatiemposenc where strftime('%d-%m-%Y',fechadesorteo)='" + TODAY + "'"));
        // The inner query orders by numero so group_concat lists 4-5-6 before 7-8-9.
        assertEquals("20x4-5-6,10x7-8-9", query("select group_concat(monto||'x'||numero||'-'||numero_dos||'-'"
                + "||numero_tres) from (select * from ventatiemposdet where id=1 order by numero)"));
    }

    @Test
    @Config(shadows = ToastWithView.class)
    public void saveChecksClientPlaysAndAllowedHour() {
        CrearPapelito a = open(null);
        View save = a.findViewById(R.id.btnimprimir);
        save.performLongClick();
        assertEquals("Ingrese al Menos un Número", toast());
        play(a, "20", "4", "5", "6");
        type(a, R.id.txtcliente, " ");
        save.performLongClick();
        assertEquals("Debe de Ingresar el Nombre del Cliente", toast());
        type(a, R.id.txtcliente, "Luis");
        a.cal.add(Calendar.DATE, -1); // the screen was opened before the lock; the sale is now, after it
        // Setting a lock time of 00:00 for draw 1 makes the sale, which is now later than the
        // lock, refused.
        Fixtures.db().executeSql("update tipossorteo set hora_bloqueo='00:00' where id=1");
        save.performLongClick();
        idle();
        assertEquals("No se permiten ventas para esta fecha y hora exacta", toast());
        // With the lock cleared, a past date chosen in the picker must still be refused. Month 0
        // is January, so the field shows 31-01-2020.
        Fixtures.db().executeSql("update tipossorteo set hora_bloqueo=null");
        a.findViewById(R.id.btncambiofecha).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("31-01-2020", text(a.getWindow().getDecorView(), R.id.txtfecha));
        // Clearing the toasts stops the assertion below from passing on the identical earlier
        // message.
        ShadowToast.reset();
        save.performLongClick();
        idle();
        assertEquals("No se permiten ventas para esta fecha y hora exacta", toast());
        // None of the refused attempts may leave a header row.
        assertEquals("0", query("select count(*) from ventatiemposenc"));
    }

    @Test
    @Config(shadows = ReconnectingDevice.class)
    public void clickSavesAndPrintsTwiceWhenDos() throws Exception {
        setting("usa_impre", "si");
        setting("unaodosfacturas", "dos");
        Fixtures.Printer printer = Fixtures.pairPrinter();
        sell(true);
        assertEquals("Impresion Realizada Exitosamente.", toast());
        String first = printer.printed();
        for (String part : new String[] {"PAPELITO: 1", "SORTEO: Dia Orden", "FECHA: " + TODAY, "20 X 4,5,6",
                "10 X 7,8,9", "TOTAL: 30", "CLIENTE: Luis", "*Pagamos 750 Veces", "Es responsabilidad"}) {
            assertTrue(part, first.contains(part));
        }
        assertEquals(first, SECOND.toString("ISO-8859-1"));
    }

    @Test
    public void printNeedsAPairedPrinterAndUsaImpreNoOnlySaves() {
        setting("usa_impre", "si");
        CrearPapelito a = sell(true);
        assertEquals("Debe de Encender el Bluetooth y/o configurar una Impresora Disponible", toast());
        assertEquals("0", query("select count(*) from ventatiemposenc"));
        setting("usa_impre", "no");
        a.findViewById(R.id.btnimprimir).performClick();
        idle();
        assertEquals("La Factura fue Ingresada al Sistema.", dialogMessage());
        assertEquals("20", query("select monto from ventatiemposdet where id=1 and numero_tres=6"));
    }

    @Test
    public void copyReopensTheScreenWithTheInvoice() {
        int id = Fixtures.saveTicket(2, "Rosa", TODAY, "V", new int[] {15, 1, 2, 3}, new int[] {40, 4, 5, 6});
        CrearPapelito a = open(null);
        ask(a, R.id.R_copiar, String.valueOf(id));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("Rosa", next.getStringExtra("cliente"));
        assertEquals("2-Dia Desorden", next.getStringExtra("sorteo"));
        CrearPapelito copy = open(next);
        assertEquals("Rosa", text(copy.getWindow().getDecorView(), R.id.txtcliente));
        assertEquals("2-Dia Desorden", ((Spinner) copy.findViewById(R.id.spnrtiposorteo)).getSelectedItem());
        assertEquals("1 2 3|15|Ventas Del 1, 2 y 3: ₡15; 4 5 6|40|Ventas Del 4, 5 y 6: ₡40; Total a Pagar: ₡55",
                rows(copy));
    }

    @Test
    public void copyAndAnnulRefuseUnknownOrEmptyNumbers() {
        CrearPapelito a = open(null);
        ask(a, R.id.R_copiar, "99");
        assertEquals("La Factura No Existe", toast());
        ask(a, R.id.R_copiar, "");
        assertEquals("Debe de Indicar un Número de Factura", toast());
        ask(a, R.id.R_anular, "99");
        assertEquals("La Factura No Existe", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void annulSetsEstadoNAfterConfirmation() {
        int id = Fixtures.saveTicket(1, "Rosa", TODAY, "V", new int[] {15, 1, 2, 3});
        CrearPapelito a = open(null);
        ask(a, R.id.R_anular, String.valueOf(id));
        assertTrue(dialogMessage().startsWith("Está Segura que desea anular la factura " + id));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("N", query("select estado from ventatiemposenc where id=" + id));
    }

    @Test
    public void scannedQrReopensTheScreenWithItsPlays() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(Fixtures.context().getPackageManager());
        pm.addActivityIfNotPresent(scanner);
        pm.addIntentFilterForActivity(scanner, filter);
        CrearPapelito a = open(null);
        shadowOf(a).clickMenuItem(R.id.R_escanear);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "Marta\n3-Dia Orden Desorden\n20X1-2-3\n0X4-5-6\n5X1-2\n10X7-8-9"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("Marta", next.getStringExtra("cliente"));
        assertEquals("3-Dia Orden Desorden", next.getStringExtra("sorteo"));
        assertEquals(Arrays.asList("20X1-2-3", "10X7-8-9"), next.getStringArrayListExtra("numeros"));
    }

    @Test
    public void menuOpensTheOtherScreens() {
        CrearPapelito a = open(null);
        int[] items = {R.id.R_Ganadores, R.id.R_Ventas, R.id.R_Facturas, R.id.R_Config, R.id.R_Sorteos};
        Class<?>[] screens = {ReporteGanadores.class, ReporteVentas.class, ReporteFacturas.class,
                ConfigActivity.class, TiposSorteos.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
