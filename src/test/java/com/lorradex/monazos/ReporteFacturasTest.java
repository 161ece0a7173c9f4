/*
 * Checks the invoice report ReporteFacturas. Each test saves sales with Fixtures.saveTicket, opens
 * the screen, forces a layout pass on its RecyclerView and works a row's copy, annul and print
 * buttons. The tests cover filtering by date, draw and client text, copying a ticket into
 * CrearPapelito, annulling, reprinting to a fake Bluetooth printer, and rendering the ticket image
 * through crea_papelito_img. They also cover cursor leaks while typing, the work running off the
 * main thread, and two open reports keeping separate lists.
 */
package com.lorradex.monazos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReporteFacturasTest {

    /**
     * This uses the dd-MM-yyyy form that saveTicket takes. Tests that save with TODAY read row 0
     * without picking a date, so they expect the report to start on the current date.
     */
    private static final String TODAY = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
    private ReporteFacturas screen;

    @Before
    public void setUp() throws Exception {
        Fixtures.freshDatabase();
    }

    private void open() {
        // visible() attaches the window, so the views can be clicked and laid out; idle() then
        // runs whatever the screen posted while loading.
        screen = Robolectric.buildActivity(ReporteFacturas.class).setup().visible().get();
        Fixtures.idle();
    }

    /** The row at position i, laid out as the screen shows it. */
    private View row(int i) {
        RecyclerView rv = screen.findViewById(R.id.RVjugadas_RF);
        // Without a measure and layout pass the RecyclerView binds no view holders, so
        // findViewHolderForAdapterPosition would return null and .itemView would throw
        // NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the first row's print dialog; the positive button reprints to the printer and the
     * negative button produces the ticket image.
     */
    private void choosePrint(int button) {
        row(0).findViewById(R.id.btn_imprime).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Fixtures.idle();
    }

    @Test
    public void filtersByDateDrawAndClientNewestFirst() {
        // Only two sales pass the filter set below. Pedro fails the client text, Maria is draw 2,
        // Marta is dated today and Mariela is draw 10, while "mari" also matches "MARIO", so case
        // is ignored.
        int older = Fixtures.saveTicket(1, "Maria Solano", "05-03-2026", "V", new int[] {100, 1, 2, 3});
        int annulled = Fixtures.saveTicket(1, "MARIO", "05-03-2026", "N", new int[] {200, 4, 5, 6});
        Fixtures.saveTicket(1, "Pedro", "05-03-2026", "V", new int[] {300, 7, 8, 9});
        Fixtures.saveTicket(2, "Maria", "05-03-2026", "V", new int[] {400, 1, 1, 1});
        Fixtures.saveTicket(1, "Marta", TODAY, "V", new int[] {500, 2, 2, 2});
        Fixtures.db().executeSql("insert into tipossorteo(id,descripcion,retorno,retornosegundo,retornotercero) values(10,'Extra',1,0,0)");
        Fixtures.saveTicket(10, "Mariela", "05-03-2026", "V", new int[] {600, 3, 3, 3});
        open();
        screen.findViewById(R.id.btncambiafecha_RF).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 2026, 2, 5 becomes 05-03-2026.
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) screen.findViewById(R.id.txtcliente_RF)).setText("mari");
        Fixtures.idle();

        RecyclerView rv = screen.findViewById(R.id.RVjugadas_RF);
        assertEquals("05-03-2026", ((EditText) screen.findViewById(R.id.txtfecha_RF)).getText().toString());
        assertEquals(2, rv.getAdapter().getItemCount());
        View newest = row(0);
        // The annulled sale was saved after "Maria Solano", so its higher id puts it first. Its
        // label is id-client, it shows the anulado image and it hides the annul button.
        assertEquals(annulled + "-MARIO", text(newest, R.id.lbl_factu));
        assertEquals("200", text(newest, R.id.lbl_monto));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.img_anulado).getVisibility());
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.btn_anula).getVisibility());
        assertEquals(older + "-Maria Solano", text(row(1), R.id.lbl_factu));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.btn_anula).getVisibility());
    }

    @Test
    public void copyOpensTicketScreenWithClientDrawAndPlays() {
        Fixtures.saveTicket(3, "Ana", TODAY, "V", new int[] {100, 12, 34, 56}, new int[] {250, 7, 8, 9});
        open();
        ((Spinner) screen.findViewById(R.id.sprntipossorteo_RF)).setSelection(2);
        Fixtures.idle();
        row(0).findViewById(R.id.btn_copia).performClick();

        Intent copy = shadowOf(screen).getNextStartedActivity();
        assertEquals(CrearPapelito.class.getName(), copy.getComponent().getClassName());
        List<String> plays = copy.getStringArrayListExtra("numeros");
        // Sorting makes the check independent of the order in which the plays arrive.
        Collections.sort(plays);
        assertEquals(Arrays.asList("100X12-34-56", "250X7-8-9"), plays);
        assertEquals("Ana", copy.getStringExtra("cliente"));
        assertTrue(copy.getStringExtra("sorteo").startsWith("3-"));
        CrearPapelito ticket = Robolectric.buildActivity(CrearPapelito.class, copy).setup().get();
        Fixtures.idle();
        RecyclerView rows = ticket.findViewById(R.id.RV_artis);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The copied ticket's total is 100 + 250 = 350.
        assertTrue(((TextView) ticket.findViewById(R.id.lbltotalapagar)).getText().toString().endsWith("350"));
    }

    @Test
    public void annulMarksHeaderAndRowAtOnce() {
        int id = Fixtures.saveTicket(1, "Luis", TODAY, "V", new int[] {100, 1, 2, 3});
        open();
        row(0).findViewById(R.id.btn_anula).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();

        // A single confirmation must both set the header's estado to N and refresh the row's
        // icons.
        assertEquals("N", Fixtures.query("select estado from ventatiemposenc where id=" + id));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.img_anulado).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.btn_anula).getVisibility());
    }

    @Test
    public void reprintGoesToPairedPrinterOrSaysThereIsNone() throws Exception {
        int id = Fixtures.saveTicket(1, "Luis", TODAY, "V", new int[] {1000, 1, 2, 3});
        open();
        // No device is bonded yet, so the reprint shows the Bluetooth or printer warning.
        choosePrint(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Debe de Encender el Bluetooth y/o configurar una Impresora Disponible",
                ShadowToast.getTextOfLatestToast());

        Fixtures.Printer printer = Fixtures.pairPrinter();
        choosePrint(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Impresion Realizada Exitosamente.", ShadowToast.getTextOfLatestToast());
        String printed = printer.printed();
        assertTrue(printed, printed.contains("PAPELITO: " + id));
        assertTrue(printed, printed.contains("REIMPRESION"));
        // An amount of 1000 is printed with a grouping comma as "1,000", followed by the three
        // numbers.
        assertTrue(printed, printed.contains("1,000 X 1,2,3"));
        assertTrue(printed, printed.contains("CLIENTE: Luis"));
    }

    @Test
    public void imageRendersTicketAndOpensItsPng() {
        int id = Fixtures.saveTicket(1, "Luis", TODAY, "V", new int[] {1000, 1, 2, 3});
        open();
        choosePrint(DialogInterface.BUTTON_NEGATIVE);

        Intent toImage = shadowOf(screen).getNextStartedActivity();
        crea_papelito_img image = Robolectric.buildActivity(crea_papelito_img.class, toImage).setup().get();
        assertTrue(text(image.findViewById(R.id.principal), R.id.txtencabezado_IR).contains("PAPELITO: " + id));
        assertTrue(text(image.findViewById(R.id.principal), R.id.txtnumeros_uno_IR).contains("1,000 X 1,2,3"));
        // Rendering ends by starting ACTION_VIEW on the PNG; the URI's path must name a non-empty
        // .png file in the Reporte Tiempos folder.
        Intent view = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File png = new File(view.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Reporte Tiempos"), png.getParentFile());
        assertTrue(png.getName().endsWith(".png"));
        assertTrue(png.length() > 0);
    }

    @Test
    public void typingTheClientLeavesNoCursorOpen() {
        open();
        // This takes the count of close-guard reports after opening; two edits of the client
        // filter must not raise it.
        int open = ShadowCloseGuard.getErrors().size();
        EditText client = screen.findViewById(R.id.txtcliente_RF);
        client.setText("a");
        client.setText("an");
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }

    /**
     * The printer talks back 1025 bytes with no newline while the reprint is connected. The sink's
     * lock holds the app's write until its reader thread has taken every byte, and that thread
     * must not die of it (an uncaught exception ends the app).
     */
    @Test
    public void reprintOutlivesPrinterSendingALongLine() throws Exception {
        Fixtures.saveTicket(1, "Luis", TODAY, "V", new int[] {1000, 1, 2, 3});
        open();
        Fixtures.Printer printer = Fixtures.pairPrinter();
        // This is the same shadow socket the app gets, so this feeder and sink are the ones the
        // reprint reads from and writes to.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream input = socket.getInputStream();
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        Object sink = shadowOf(socket).getOutputStreamSink();
        // 1024 bytes with no newline are waiting before the print starts; the talker later adds
        // one more byte, making 1025.
        feeder.write(new byte[1024]);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler records any uncaught exception from any thread, and the finally
        // block puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        CountDownLatch held = new CountDownLatch(1);
        Thread talker = new Thread(() -> {
            synchronized (sink) {
                held.countDown();
                try {
                    // Waits up to 500 × 10 ms for the app to drain the input before feeding the
                    // extra byte, waits the same way again, then holds the lock 200 ms more.
                    for (int i = 0; i < 500 && input.available() > 0; i++) Thread.sleep(10);
                    feeder.write('x');
                    for (int i = 0; i < 500 && input.available() > 0; i++) Thread.sleep(10);
                    Thread.sleep(200);
                } catch (Exception e) {
                    crashes.add(e);
                }
            }
        });
        talker.start();
        // The print starts only once the talker holds the sink's lock.
        held.await();
        try {
            choosePrint(DialogInterface.BUTTON_POSITIVE);
            talker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        assertEquals("Impresion Realizada Exitosamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(printer.printed().contains("REIMPRESION"));
        assertEquals(Collections.emptyList(), crashes);
    }

    /** Reprint and image do their work on a worker thread, as on a device; the title names the invoice. */
    @Test
    public void reprintAndImageWorkOffTheMainThread() throws Exception {
        int id = Fixtures.saveTicket(1, "Luis", TODAY, "V", new int[] {1000, 1, 2, 3});
        open();
        List<Runnable> work = new CopyOnWriteArrayList<>();
        // Tasks are now queued instead of run inline. Each choosePrint queues one task, which the
        // loop runs on a new thread, and idle() then delivers its results on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            choosePrint(button);
            Thread worker = new Thread(work.remove(0));
            worker.start();
            worker.join();
            Fixtures.idle();
            // The title keeps two leading spaces before "Reimprimiendo fact." and the invoice id.
            assertEquals("  Reimprimiendo fact." + id, shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        }

        // showedToast searches every toast shown so far, because the image run came after the
        // reprint's warning.
        assertTrue(ShadowToast.showedToast("Debe de Encender el Bluetooth y/o configurar una Impresora Disponible"));
        Intent toImage = shadowOf(screen).getNextStartedActivity();
        assertTrue(toImage.getStringExtra("encabezado").contains("PAPELITO: " + id));
    }

    @Test
    public void aSecondReportLeavesTheFirstItsOwnInvoices() {
        Fixtures.saveTicket(1, "Luis", TODAY, "V", new int[] {100, 1, 2, 3});
        open();
        ReporteFacturas first = screen;
        ((Spinner) Robolectric.buildActivity(ReporteFacturas.class).setup().get()
                .findViewById(R.id.sprntipossorteo_RF)).setSelection(2);
        Fixtures.idle();
        assertEquals(1, ((RecyclerView) first.findViewById(R.id.RVjugadas_RF)).getAdapter().getItemCount());
    }
}
