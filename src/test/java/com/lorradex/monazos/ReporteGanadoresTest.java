/*
 * Drives the winners report screen under Robolectric against a fresh database filled through
 * Fixtures.saveTicket, then reads back what the screen lists or prints. The search helper picks a
 * turn, types the three winning numbers and clicks search. It then waits on Fixtures.idle and lays
 * the list out at a fixed size, so every row is bound before its texts are collected. The tests
 * cover date picking, refused input, the payout kinds of each draw type (exact order, any order,
 * last two), repeated numbers, printing through a paired printer, and keeping each screen's list
 * its own.
 */
package com.lorradex.monazos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReporteGanadoresTest {
    /**
     * Day-month-year in a fixed locale, the form the date field shows after a pick, so tickets
     * saved with it fall on the screen's default date.
     */
    private final String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
    private ReporteGanadores screen;

    @Before
    public void setUp() throws Exception {
        Fixtures.freshDatabase();
        screen = Robolectric.buildActivity(ReporteGanadores.class).setup().get();
    }

    /**
     * Fills the number fields without searching; printing needs only the first field, as
     * printRefusesAnEmptyNumberAndReportsAMissingPrinter shows.
     */
    private void type(String n1, String n2, String n3) {
        ((EditText) screen.findViewById(R.id.txtnumero_RG)).setText(n1);
        ((EditText) screen.findViewById(R.id.txtnumerodos_RG)).setText(n2);
        ((EditText) screen.findViewById(R.id.txtnumerotres_RG)).setText(n3);
    }

    /** Searches the turn (0 Dia, 1 Noche) and returns the listed rows, sorted, as the default 320 px window shows them. */
    private List<String> search(int turn, String n1, String n2, String n3) {
        ((Spinner) screen.findViewById(R.id.sprntipossorteo_RG)).setSelection(turn);
        type(n1, n2, n3);
        screen.findViewById(R.id.btnbuscar_RG).performClick();
        // Waits on Fixtures.idle so the rows produced by the click are in the adapter before
        // layout, as every action in these tests does.
        Fixtures.idle();
        RecyclerView list = screen.findViewById(R.id.RVjugadas_RG);
        // A RecyclerView only creates child views during layout, so it is measured and laid out by
        // hand; 8000 px of height leaves room for every row, and the 320 px width is the narrow
        // window rowsBreakNoWord checks.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 8000);
        // Each row's column texts are joined with single spaces, giving strings in the form the
        // tests expect.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            String text = "";
            for (int j = 0; j < row.getChildCount(); j++) {
                text += (j > 0 ? " " : "") + ((TextView) row.getChildAt(j)).getText();
            }
            rows.add(text);
        }
        // Sorting makes the result independent of the order the screen lists winners in, so the
        // expected lists are written sorted.
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void searchListsTheWinnersOfThePickedDate() {
        // Ana's first play pays 100 × 750 = 75000 under seeded type 1's payout; her second play, 1
        // 2 3, does not match and must add no row.
        int winner = Fixtures.saveTicket(1, "Ana", "05-03-2024", "V", new int[] {100, 12, 34, 56}, new int[] {5, 1, 2, 3});
        // The same numbers with status N here, and on another date on the next line: neither may
        // be listed.
        Fixtures.saveTicket(1, "Annulled", "05-03-2024", "N", new int[] {100, 12, 34, 56});
        Fixtures.saveTicket(1, "Other day", "06-03-2024", "V", new int[] {100, 12, 34, 56});

        screen.findViewById(R.id.btncambiafecha_RG).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 2 is March and the field must read 05-03-2024.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals("05-03-2024", ((EditText) screen.findViewById(R.id.txtfecha_RG)).getText().toString());

        assertEquals(Collections.singletonList("Factura: " + winner + "(orden) -Ana Monto: ₡100 75000"),
                search(0, "12", "34", "56"));
    }

    @Test
    public void searchRefusesMissingOrBrokenNumbers() {
        Fixtures.saveTicket(1, "Ana", today, "V", new int[] {100, 12, 34, 56});
        // A blank third number lists nothing and shows the toast asking for the numbers.
        assertEquals(Collections.emptyList(), search(0, "12", "34", ""));
        assertEquals("Ingrese Los Números Ganadores", ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion proves a second toast rather than reading the first again.
        ShadowToast.reset();
        // A non-numeric value is refused the same way as a blank one.
        assertEquals(Collections.emptyList(), search(0, "12", "3x", "56"));
        assertEquals("Ingrese Los Números Ganadores", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anyOrderWinsTypeTwoAndTypeThreeSecondPayoutButNotExactOrder() {
        // Against 12 34 56 with stakes of 10: type 1 needs the exact order, so 56 12 34 wins
        // nothing there; type 2 pays any order at 100 each (1000); type 3 pays 500 each for the
        // exact order (5000) and 25 each for another order (250); type 6 belongs to the night
        // turn, which is not searched.
        Fixtures.saveTicket(1, "Orden", today, "V", new int[] {10, 56, 12, 34});
        int anyOrder = Fixtures.saveTicket(2, "Desorden", today, "V", new int[] {10, 56, 12, 34});
        int second = Fixtures.saveTicket(3, "Segundo", today, "V", new int[] {10, 34, 56, 12});
        int first = Fixtures.saveTicket(3, "Primero", today, "V", new int[] {10, 12, 34, 56});
        Fixtures.saveTicket(6, "Noche", today, "V", new int[] {10, 56, 12, 34});
        assertEquals(List.of("Factura: " + anyOrder + "(desorden) -Desorden Monto: ₡10 1000",
                "Factura: " + second + "(orden-desorden) -Segundo Monto: ₡10 250",
                "Factura: " + first + "(orden-desorden) -Primero Monto: ₡10 5000"),
                search(0, "12", "34", "56"));
    }

    @Test
    public void everyWinningPlayIsListedOnceEvenInOneInvoiceOrWithARepeatedNumber() throws Exception {
        // One invoice with two plays, both the winning set in other orders, so two identical rows
        // at 40 × 100 = 4000 each; the printed total must be 8000, not 4000.
        int pedro = Fixtures.saveTicket(2, "Pedro", today, "V", new int[] {40, 45, 27, 81}, new int[] {40, 45, 81, 27});
        String pedroRow = "Factura: " + pedro + "(desorden) -Pedro Monto: ₡40 4000";
        assertEquals(List.of(pedroRow, pedroRow), search(0, "45", "27", "81"));
        // Paired before the click; without it printing ends in the missing-printer toast.
        Fixtures.Printer printer = Fixtures.pairPrinter();
        screen.findViewById(R.id.btnimprimir_RG).performClick();
        Fixtures.idle();
        assertTrue(printer.printed(), printer.printed().contains("TOTAL A PAGAR: 8,000 \n"));

        // With winning numbers 12 12 34 the repeated 12 must still match: the exact play pays 5000
        // and the any-order play 12 34 12 pays 1000, each listed once.
        int exact = Fixtures.saveTicket(3, "Exacto", today, "V", new int[] {10, 12, 12, 34});
        int anyOrder = Fixtures.saveTicket(2, "Desorden", today, "V", new int[] {10, 12, 34, 12});
        assertEquals(List.of("Factura: " + exact + "(orden-desorden) -Exacto Monto: ₡10 5000",
                "Factura: " + anyOrder + "(desorden) -Desorden Monto: ₡10 1000"),
                search(0, "12", "12", "34"));
        // Three orders of 12 12 34 on night type 7 at 30: the exact one pays 15000 (500 each) and
        // the two other orders 750 each (25 each), so all three rows appear.
        int night = Fixtures.saveTicket(7, "Luis", today, "V",
                new int[] {30, 12, 12, 34}, new int[] {30, 12, 34, 12}, new int[] {30, 34, 12, 12});
        String nightRow = "Factura: " + night + "(orden-desorden) -Luis Monto: ₡30 ";
        assertEquals(List.of(nightRow + "15000", nightRow + "750", nightRow + "750"), search(1, "12", "12", "34"));
    }

    @Test
    public void lastTwoWinTheSecondPayoutOnlyAfterAnotherFirstNumber() {
        // Night type 8 at 20: 99 34 56 matches only the last two and gets 20 × 15 = 300; the exact
        // 12 34 56 gets only 20 × 500 = 10000, not also 300; 12 56 34 gets nothing; day type 4 is
        // not searched; night type 5 exact pays 15000.
        int lastTwo = Fixtures.saveTicket(8, "Ultimos", today, "V", new int[] {20, 99, 34, 56});
        int exact = Fixtures.saveTicket(8, "Exacto", today, "V", new int[] {20, 12, 34, 56});
        Fixtures.saveTicket(8, "Cruzado", today, "V", new int[] {20, 12, 56, 34});
        Fixtures.saveTicket(4, "Dia", today, "V", new int[] {20, 99, 34, 56});
        int night = Fixtures.saveTicket(5, "Orden", today, "V", new int[] {20, 12, 34, 56});
        assertEquals(List.of("Factura: " + lastTwo + "(orden-últimos dos) -Ultimos Monto: ₡20 300",
                "Factura: " + exact + "(orden-últimos dos) -Exacto Monto: ₡20 10000",
                "Factura: " + night + "(orden) -Orden Monto: ₡20 15000"),
                search(1, "12", "34", "56"));
    }

    /**
     * Native graphics give real text measurement, so getLineCount follows the actual wrapping at
     * the width search laid the list out with.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsBreakNoWord() {
        // A four-digit amount and a two-word name make a wide row for the 320 px layout.
        Fixtures.saveTicket(4, "Pedro Solano", today, "V", new int[] {1000, 12, 34, 56});
        search(0, "12", "34", "56");
        // Reads the row search already measured at 320 px.
        ViewGroup row = (ViewGroup) ((RecyclerView) screen.findViewById(R.id.RVjugadas_RG)).getChildAt(0);
        for (int j = 0; j < row.getChildCount(); j++) {
            TextView column = (TextView) row.getChildAt(j);
            assertEquals(column.getText() + " at " + row.getWidth() + " px", 1, column.getLineCount());
        }
    }

    @Test
    public void printSendsWinnersAndTotalsToThePrinter() throws Exception {
        // Night type 5 at 100 pays 75000; Beto's 400 on day type 2 wins nothing but counts in the
        // sales total, 100 + 400 = 500, and the loss is 75000 − 500 = 74500.
        int winner = Fixtures.saveTicket(5, "Ana", today, "V", new int[] {100, 12, 34, 56});
        Fixtures.saveTicket(2, "Beto", today, "V", new int[] {400, 1, 2, 3});
        search(1, "12", "34", "56");
        // Paired after the search and before the click, so the printed report holds that search's
        // winners.
        Fixtures.Printer printer = Fixtures.pairPrinter();
        screen.findViewById(R.id.btnimprimir_RG).performClick();
        Fixtures.idle();
        String printed = printer.printed();
        // The header carries only the first winning number.
        assertTrue(printed, printed.contains("REPORTE DE GANADORES\nFECHA: " + today + "\nNUMERO: 12\n"));
        assertTrue(printed, printed.contains("Factura: " + winner + "(orden)\nCliente: -Ana\n"));
        assertTrue(printed, printed.contains("Ganancia: 75000\n"));
        assertTrue(printed, printed.contains("TOTAL DE VENTAS: 500 \nTOTAL A PAGAR: 75,000 \nPERDIDA: 74,500 \n"));
        assertEquals("Impresion Realizada Exitosamente.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printRefusesAnEmptyNumberAndReportsAMissingPrinter() {
        // With every field empty the toast is read straight after the click, with no
        // Fixtures.idle.
        screen.findViewById(R.id.btnimprimir_RG).performClick();
        assertEquals("Ingrese El Número Ganador", ShadowToast.getTextOfLatestToast());
        // One number is enough to get past the check; with no printer paired the attempt ends in
        // the missing-printer toast.
        type("12", "", "");
        screen.findViewById(R.id.btnimprimir_RG).performClick();
        Fixtures.idle();
        assertEquals("Debe de Encender el Bluetooth y/o configurar una Impresora Disponible",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondReportLeavesTheFirstItsOwnWinners() {
        Fixtures.saveTicket(1, "Ana", today, "V", new int[] {100, 12, 34, 56});
        assertEquals(1, search(0, "12", "34", "56").size());
        // A second screen is started and discarded; the first screen's adapter must still hold its
        // single winner.
        Robolectric.buildActivity(ReporteGanadores.class).setup();
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.RVjugadas_RG)).getAdapter().getItemCount());
    }
}
