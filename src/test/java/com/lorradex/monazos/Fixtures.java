/*
 * Gives every screen test the same starting state and shared helpers. freshDatabase resets the
 * app's database singleton and background execution, and it must run first, because setting,
 * saveTicket and the printer's name lookup all go through the instance it leaves behind.
 * saveTicket writes a sale in the stored form the report screen reads. pairPrinter fakes a bonded
 * Bluetooth device, and a background thread copies whatever the app writes to its socket into a
 * buffer that printed() returns.
 */
package com.lorradex.monazos;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import app.lottery.BetDetail;
import app.lottery.LotteryDbHelper;
import app.lottery.SorteoHeader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared set-up for the screen tests: a fresh database, settings, saved sales, a printer. */
final class Fixtures {

    private Fixtures() {
    }

    /**
     * Drops the app's database singleton so each test starts on a new, seeded database, and points
     * the web-service setting at a closed port of this machine so that nothing is sent elsewhere.
     * AsyncTasks run inline on the calling thread; their results arrive on the next idle().
     * FileProvider forgets the storage roots it cached, since Robolectric moves them every test.
     */
    static LotteryDbHelper freshDatabase() throws Exception {
        // This reflects on a private static field, so a renamed field makes getDeclaredField throw
        // NoSuchFieldException and fails every test at set-up.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The old instance is closed before the field is nulled, so its open connection does not
        // carry into the next test; db() on the last line then asks getInstance for a new one.
        Field instance = LotteryDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((LotteryDbHelper) instance.get(null)).close();
        }
        instance.set(null, null);
        // Runnable::run executes each submitted task at once on the submitting thread; a test that
        // wants a real worker thread installs its own executor after this.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This comes after the reset, so the update lands in the new database rather than in the
        // closed one.
        setting("webservices", "http://127.0.0.1:1");
        return db();
    }

    /**
     * getInstance is called each time rather than cached, so the helpers always reach the instance
     * that freshDatabase left.
     */
    static LotteryDbHelper db() {
        return LotteryDbHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    static String query(String sql) {
        return db().queryFirstString(sql);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The value and name are bound as arguments; if no row has that descripcion, the update
     * changes nothing and raises no error.
     */
    static void setting(String name, String value) {
        db().getWritableDatabase().execSQL("update configuracion set parametros=? where descripcion=?",
                new Object[] {value, name});
    }

    /**
     * Runs everything queued on the paused main looper, such as click callbacks and the AsyncTask
     * results that the inline executor posted there.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves a sale through the app's own LotteryDbHelper, as the ticket screen does: the header,
     * then one detail row a play. date is the screen's dd-MM-yyyy; each play is {amount, n1, n2, n3}.
     */
    static int saveTicket(int drawType, String client, String date, String status, int[]... plays) {
        LotteryDbHelper db = db();
        // The new id is one more than the largest header id, or 1 on an empty table; it is taken
        // before the insert so that the detail rows can carry it.
        int id = Integer.parseInt(db.queryFirstString("Select ifnull(max(id),0)+1 from ventatiemposenc"));
        String[] dmy = date.split("-");
        SorteoHeader header = new SorteoHeader();
        header.setHeaderId(id);
        header.setSorteoType(drawType);
        header.setClientName(client);
        header.setStatus(status);
        // Reverses dd-MM-yyyy into yyyy-MM-dd, so "05-03-2026" is stored as "2026-03-05"; a date
        // without two dashes throws ArrayIndexOutOfBoundsException.
        header.setDrawDate(dmy[2] + "-" + dmy[1] + "-" + dmy[0]);
        header.setUserName("vendedor01");
        // The header amount is the sum of every play's first element: plays {100,...} and
        // {250,...} give 350.
        int total = 0;
        for (int[] play : plays) {
            total += play[0];
        }
        header.setAmount(total);
        db.insertHeader(header);
        for (int[] play : plays) {
            BetDetail detail = new BetDetail();
            // Each detail row carries the header's id, which links it to that sale.
            detail.setRowId(id);
            detail.setMonto(play[0]);
            detail.setNumero(play[1]);
            detail.setNumeroDos(play[2]);
            detail.setNumeroTres(play[3]);
            db.insertDetail(detail);
        }
        return id;
    }

    /** A paired Bluetooth printer under the name the `impresora` setting gives. */
    static Printer pairPrinter() throws Exception {
        return new Printer();
    }

    /**
     * The constructor starts the reader thread at once, so bytes are collected while the app
     * writes; received is shared between that thread and printed() and is guarded by its own
     * monitor.
     */
    static final class Printer {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final Thread reader;

        private Printer() throws Exception {
            // The device's name comes from the stored impresora setting, so this must run after
            // freshDatabase.
            String name = db().queryFirstString("select parametros from configuracion where descripcion='impresora'");
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
            shadowOf(device).setName(name);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
            // Robolectric hands every caller the same socket, so its sink holds what the app writes.
            final InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                    .getOutputStreamSink();
            reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    // read blocks until bytes arrive; -1 at end of stream ends the loop and lets
                    // the thread finish.
                    for (int count; (count = sink.read(buffer)) != -1; ) {
                        synchronized (received) {
                            received.write(buffer, 0, count);
                        }
                    }
                } catch (Exception e) {
                    // the app closed the socket
                }
            });
            // As a daemon, a reader still blocked on read does not keep the JVM alive after the
            // tests end.
            reader.setDaemon(true);
            reader.start();
        }

        /** What reached the printer so far, read as ISO-8859-1 (one char a byte). */
        String printed() throws InterruptedException {
            // join returns early only if the reader has ended; otherwise, after two seconds,
            // printed() returns whatever has arrived so far.
            reader.join(2000);
            synchronized (received) {
                return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
    }
}
