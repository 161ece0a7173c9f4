/*
 * Drives the sales report screen. setUp seeds today's tickets through Fixtures, and each test then
 * reads the grouped list, prints through a paired printer, writes spreadsheet, text and image
 * files under external storage, or sends the report. The helpers click a view or pick a spinner
 * position and then wait on Fixtures.idle, so every assertion sees the finished result. report()
 * finds the written files by joining the draw label and the date the screen shows. Intents the
 * screen starts are read from its Robolectric shadow and, for images and QR codes, handed to the
 * next activity by hand.
 */
package com.lorradex.monazos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReporteVentasTest {

    private ReporteVentas screen;
    private String today;

    /** Draw 1 today: 1,2,3 for 200 and 12,34,56 for 500 + 300 (two tickets); an annulled ticket. */
    @Before
    public void setUp() throws Exception {
        Fixtures.freshDatabase();
        screen = Robolectric.buildActivity(ReporteVentas.class).setup().get();
        // Read back from the screen rather than formatted here, so saved tickets carry exactly the
        // date the report filters on.
        today = text(R.id.txtfecha_RV);
        Fixtures.saveTicket(1, "ana", today, "V", new int[] {200, 1, 2, 3}, new int[] {500, 12, 34, 56});
        Fixtures.saveTicket(1, "luis", today, "V", new int[] {300, 12, 34, 56});
        Fixtures.saveTicket(1, "eva", today, "N", new int[] {900, 7, 8, 9});
        // A draw 2 sale on another date, visible only after that date is picked.
        Fixtures.saveTicket(2, "eva", "05-03-2026", "V", new int[] {100, 4, 5, 6});
        // The screen loaded before these tickets existed, and a Spinner does not report
        // reselecting its current item, so moving to position 1 and back reloads draw 1.
        select(1);
        select(0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void select(int position) {
        ((Spinner) screen.findViewById(R.id.spnrtiposorteo_RV)).setSelection(position);
        Fixtures.idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Fixtures.idle();
    }

    private View item(int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, which
        // fails here with a NullPointerException.
        return ((RecyclerView) screen.findViewById(R.id.RVjugadas_RV)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String row(int position) {
        View item = item(position);
        return ((TextView) item.findViewById(R.id.lbl_num)).getText() + "|"
                + ((TextView) item.findViewById(R.id.lbl_monto)).getText();
    }

    private File report(String extension) {
        // For example "Reporte Tiempos/1-Dia Orden-05-03-2026.xls" under external storage.
        return new File(Environment.getExternalStorageDirectory(), "Reporte Tiempos/1-Dia Orden-" + today + extension);
    }

    private Intent press(int button) {
        // Presses a button on the dialog shown after a file is written, then returns the activity
        // that press started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Fixtures.idle();
        return started(screen);
    }

    private Intent started(Activity activity) {
        // getNextStartedActivity consumes the intent, so each started intent is read only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsGroupedValidSalesOfTheDrawAndPickedDate() {
        // Two lines because the two 12 34 56 sales merge, 500 + 300 = 800, and with 200 the total
        // is 1000; the annulled 900 is left out.
        assertEquals("2 registros", text(R.id.lbl_registros));
        assertEquals("Total de Ventas: ₡1000", text(R.id.txttotalventas_RV));
        assertEquals("1 2 3|   ₡200", row(0));
        assertEquals("12 34 56|   ₡800", row(1));

        // Draw 2 has no sale today, only on 05-03-2026.
        select(1);
        assertEquals("sin Datos", text(R.id.lbl_registros));
        assertEquals("Total de Ventas: ₡0", text(R.id.txttotalventas_RV));

        click(R.id.btncambiafecha_RV);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Zero-based month: 2 is March.
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals("05-03-2026", text(R.id.txtfecha_RV));
        assertEquals("1 registros", text(R.id.lbl_registros));
        assertEquals("4 5 6|   ₡100", row(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsKeepTheNumbersAndTheAmountEachOnOneLine() {
        // Checks the number and amount columns of the first two rows; native graphics make
        // getLineCount follow real text measurement.
        for (int position = 0; position < 2; position++) {
            View item = item(position);
            for (int id : new int[] {R.id.lbl_num, R.id.lbl_monto}) {
                TextView column = item.findViewById(id);
                assertEquals(column.getText() + " at " + item.getWidth() + " px", 1, column.getLineCount());
            }
        }
    }

    @Test
    public void printsTheReportOrSaysThereIsNoPrinter() throws Exception {
        // With no paired printer the click only shows a toast.
        click(R.id.btnimprimir_RV);
        assertEquals("Debe de Encender el Bluetooth y/o configurar una Impresora Disponible",
                ShadowToast.getTextOfLatestToast());

        Fixtures.Printer printer = Fixtures.pairPrinter();
        click(R.id.btnimprimir_RV);
        String printed = printer.printed();
        // The heading is followed by the draw label and the date; the totals use thousands
        // separators, as in 1,000.
        assertTrue(printed, printed.contains("Tiempos SU NOMBRE\n--------------------------------\nREPORTE DE VENTAS\nSORTEO: 1-Dia Orden\nFECHA: " + today));
        assertTrue(printed, printed.contains("200 X 1,2,3 "));
        assertTrue(printed, printed.contains("800 X 12,34,56 "));
        assertTrue(printed, printed.contains("TOTAL DE LINEAS: 2\nTOTAL DE VENTAS: 1,000\n"));
        assertEquals("Impresion Realizada Exitosamente.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writesExcelAndTextFilesThenOpensOrSharesThem() throws Exception {
        click(R.id.btn_Excel_RV);
        // jxl's getCell takes column then row, so row 7 is the 12 34 56 line and row 8 holds TOTAL
        // and 1000 in columns 2 and 3.
        Sheet sheet = Workbook.getWorkbook(report(".xls")).getSheet(0);
        assertEquals("Tiempos SU NOMBRE", sheet.getCell(0, 0).getContents());
        assertEquals("12|34|56|800", sheet.getCell(0, 7).getContents() + "|" + sheet.getCell(1, 7).getContents()
                + "|" + sheet.getCell(2, 7).getContents() + "|" + sheet.getCell(3, 7).getContents());
        assertEquals("TOTAL 1000", sheet.getCell(2, 8).getContents() + " " + sheet.getCell(3, 8).getContents());
        // The positive button of the follow-up dialog opens the file; the negative one, used below
        // for the text file, shares it.
        Intent open = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(report(".xls")), open.getData());

        click(R.id.btnTxt_RV);
        String txt = new String(Files.readAllBytes(report(".txt").toPath()), StandardCharsets.UTF_8);
        // Lines are tab separated and end in CRLF.
        assertTrue(txt, txt.contains("1,2,3\t200\r\n12,34,56\t800\r\nTOTAL: 1000"));
        Intent share = press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(report(".txt")), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rendersTheReportImageAndOpensIt() {
        // The image button only starts another activity, passing the report lines in the "nums1"
        // extra; ReportImageActivity, built from that intent, draws and saves the picture.
        click(R.id.btnImagen_RV);
        Intent request = started(screen);
        assertTrue(request.getStringExtra("nums1"), request.getStringExtra("nums1").contains("800 X 12,34,56\n"));
        ReportImageActivity image = Robolectric.buildActivity(ReportImageActivity.class, request).setup().get();
        File png = report(".png");
        // decodeFile gives null unless a readable image was written at the report path.
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));
        Intent view = started(image);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(png), view.getData());
    }

    @Test
    public void qrImageIsSoldBackThroughTheAppsOwnImport() {
        click(R.id.btnQR_RV);
        // The QR screen is built from the intent the report started; it shows the 1000 total and
        // opens its image.
        ResultadoimagenQR qr = Robolectric.buildActivity(ResultadoimagenQR.class, started(screen)).setup().get();
        assertEquals("1000.0", ((TextView) qr.findViewById(R.id.txt_totalmonto)).getText().toString());
        assertEquals(Intent.ACTION_VIEW, started(qr).getAction());
        // Exactly one PNG, named with today's date, must exist; shared back to RecibirNums as an
        // ACTION_SEND stream, it is decoded into a new-ticket intent with the client, the draw and
        // each line as amount X numbers joined by dashes.
        File[] pngs = new File(Environment.getExternalStorageDirectory(), "Reporte Tiempos").listFiles();
        assertEquals(1, pngs.length);
        assertTrue(pngs[0].getName(), pngs[0].getName().contains(today));

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pngs[0]));
        RecibirNums recibir = Robolectric.buildActivity(RecibirNums.class, share).setup().get();
        Intent ticket = started(recibir);
        assertEquals(CrearPapelito.class.getName(), ticket.getComponent().getClassName());
        assertEquals("Tiempos SU NOMBRE", ticket.getStringExtra("cliente"));
        assertEquals("1-Dia Orden", ticket.getStringExtra("sorteo"));
        assertArrayEquals(new String[] {"200X1-2-3", "800X12-34-56"},
                ticket.getStringArrayListExtra("numeros").toArray());
    }

    @Test
    public void fileAndImageButtonsSayThereIsNoDrawType() {
        // With no draw types the spinner is empty; the screen is rebuilt so it loads the emptied
        // table.
        Fixtures.db().executeSql("delete from tipossorteo");
        screen = Robolectric.buildActivity(ReporteVentas.class).setup().get();
        for (int button : new int[] {R.id.btn_Excel_RV, R.id.btnTxt_RV, R.id.btnImagen_RV}) {
            // Reset before each click so each assertion reads that button's own toast.
            ShadowToast.reset();
            click(button);
            assertEquals("No ha Configurado Ningún Tipo de Sorteo", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sendGoesOnWithoutThePhonePermission() {
        // Denying READ_PHONE_STATE must not stop the send: it still runs and answers with the
        // send-error dialog.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        click(R.id.btnEnvio_RV);
        String reply = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(reply, reply.startsWith("Error en el envio de datos! \n Intente nuevamente 02"));
    }

    @Test
    public void aSecondReportLeavesTheFirstItsOwnRows() {
        // A second screen switched to draw 2, which has no rows today, must leave the first screen
        // with its two rows.
        ReporteVentas other = Robolectric.buildActivity(ReporteVentas.class).setup().get();
        ((Spinner) other.findViewById(R.id.spnrtiposorteo_RV)).setSelection(1);
        Fixtures.idle();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.RVjugadas_RV)).getAdapter().getItemCount());
    }
}
