/*
 * Robolectric tests for ConfigActivity that check loading and saving the configuracion settings,
 * the printer list built from bonded Bluetooth devices, the device ID QR image, a failed licence
 * download and the charset test print. Every test starts from a fresh database, and the setting
 * helper reads stored values back to compare with what the screen shows and saves.
 */
package com.lorradex.monazos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * The same external-storage folder the report writers use, where the QR image and the licence
     * file would appear.
     */
    private File reports;

    @Before
    public void setUp() throws Exception {
        // Rebuilding the database before each test stops settings saved by one test from reaching
        // the next.
        Fixtures.freshDatabase();
        reports = new File(Environment.getExternalStorageDirectory(), "Reporte Tiempos");
    }

    /**
     * Looks a setting up by descripcion and returns its parametros; the name goes straight into
     * the SQL, so only fixed setting names are passed.
     */
    private static String setting(String name) {
        return Fixtures.query("select parametros from configuracion where descripcion='" + name + "'");
    }

    /**
     * The major class is what the activity receives for each paired device, which lets the next
     * test check that a phone is left out.
     */
    private static BluetoothDevice device(String address, String name, int major) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(major));
        return device;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loadsEverySettingAndSavesEveryField() {
        // Storing "dos" makes the single-print switch start unchecked, so toggling it should save
        // "uno".
        Fixtures.setting("unaodosfacturas", "dos");
        Fixtures.setting("telefono", "8888-0000");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Three bonded devices are given, yet the assertions below expect two spinner entries,
        // IMPRETIEMPOS then OTRA, so the PHONE device must not be listed.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:00:00:00:00:01", "IMPRETIEMPOS", BluetoothClass.Device.Major.IMAGING),
                device("00:00:00:00:00:02", "TELEFONO", BluetoothClass.Device.Major.PHONE),
                device("00:00:00:00:00:03", "OTRA", BluetoothClass.Device.Major.UNCATEGORIZED))));
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();

        Spinner printers = activity.findViewById(R.id.spnr_impresora_CF);
        assertEquals(2, printers.getCount());
        assertEquals("IMPRETIEMPOS", printers.getItemAtPosition(0));
        assertEquals("OTRA", printers.getItemAtPosition(1));
        Spinner widths = activity.findViewById(R.id.spnr_Tipo_impre_CF);
        assertEquals(Arrays.asList("58mm", "72mm"),
                Arrays.asList(widths.getItemAtPosition(0), widths.getItemAtPosition(1)));
        Spinner charsets = activity.findViewById(R.id.spnr_encoding_CF);
        assertEquals("IBM860", charsets.getItemAtPosition(0));
        // IBM860 comes first, and the exact size of the rest of the list is not pinned.
        assertTrue(charsets.getCount() > 10);
        int[] texts = {R.id.txtnegocio_CF, R.id.txttelefono_CF, R.id.txt_nom_cliente_CF, R.id.txt_msj_impre_CF,
                R.id.txtws_CF, R.id.txturl_CF, R.id.txtusuftp_CF, R.id.txtpassftp_CF};
        String[] names = {"negocio", "telefono", "nom_cliente", "msj_impre", "webservices", "urlftp",
                "usuarioftp", "passftp"};
        for (int i = 0; i < texts.length; i++) {
            EditText field = activity.findViewById(texts[i]);
            // Each field must first show its stored value, with the setting name as the failure
            // message, before "nuevo i" is typed over it.
            assertEquals(names[i], setting(names[i]), field.getText().toString());
            field.setText("nuevo " + i);
        }
        int[] switches = {R.id.swtchUnaImpresion, R.id.swtchsumamontos_CF, R.id.swtchUsaImpre_CF,
                R.id.swtchRedonVentas_CF, R.id.swtchAgrupaNums_CF, R.id.swtchVendePriNums_CF};
        // Expected starting states after the fresh database and the "dos" set above; each switch
        // is then flipped, so the saved values are the opposites.
        boolean[] shown = {false, true, false, true, false, false};
        for (int i = 0; i < switches.length; i++) {
            Switch toggle = activity.findViewById(switches[i]);
            assertEquals("switch " + i, shown[i], toggle.isChecked());
            toggle.toggle();
        }
        // Index 1 is OTRA, the second listed printer.
        printers.setSelection(1);
        widths.setSelection(1);
        // UTF-8 is found by its position in the adapter so the test does not depend on the list
        // order.
        charsets.setSelection(((ArrayAdapter<String>) charsets.getAdapter()).getPosition("UTF-8"));

        activity.findViewById(R.id.btnguardar_CF).performClick();
        assertEquals("Datos Actualizados", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < names.length; i++) {
            assertEquals("nuevo " + i, setting(names[i]));
        }
        // Traced from the flips: the single-print switch goes from off to on, giving "uno";
        // sumarmontos goes from on to "no"; usa_impre from off to "si"; redonventas from on to
        // "no"; agrupa_nums and vende_pri_nums from off to "si".
        assertEquals(Arrays.asList("OTRA", "72mm", "UTF-8", "uno", "no", "si", "no", "si", "si"),
                Arrays.asList(setting("impresora"), setting("tipo_impresora"), setting("encoding"),
                        setting("unaodosfacturas"), setting("sumarmontos"), setting("usa_impre"),
                        setting("redonventas"), setting("agrupa_nums"), setting("vende_pri_nums")));
    }

    @Test
    public void saveKeepsTheStoredPrinterWhenNoneIsListed() {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        activity.findViewById(R.id.btnguardar_CF).performClick();
        assertEquals("IMPRETIEMPOS", setting("impresora"));

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        activity.findViewById(R.id.btnguardar_CF).performClick();
        // The save still reports success even though no printer could be chosen.
        assertEquals("Datos Actualizados", ShadowToast.getTextOfLatestToast());
        assertEquals("IMPRETIEMPOS", setting("impresora"));
    }

    @Test
    public void deviceIdQrIsSavedAsPngAndOpenedThroughFileProvider() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // The ID shown on the screen must arrive unchanged as the id_qr extra and must also be the
        // text decoded from the image.
        String id = ((EditText) config.findViewById(R.id.txt_id_cel_CF)).getText().toString();
        config.findViewById(R.id.btn_id_qr).performClick();
        Intent started = shadowOf(config).getNextStartedActivity();
        assertEquals(id, started.getStringExtra("id_qr"));

        // Building ID_QR with the captured intent is what should write mi_id.png into the reports
        // folder.
        ID_QR qr = Robolectric.buildActivity(ID_QR.class, started).setup().get();
        File png = new File(reports, "mi_id.png");
        // The PNG is read with the desktop ImageIO on the host JVM, then converted to luminance
        // and binarized so the ZXing QRCodeReader can decode it.
        BufferedImage image = ImageIO.read(png);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        assertEquals(id, new QRCodeReader().decode(bits).getText());
        Intent view = shadowOf(qr).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The image is handed to a viewer through a content URI under the "reportes" path instead
        // of a file path.
        assertEquals(Uri.parse("content://com.lorradex.monazos/reportes/mi_id.png"), view.getData());
        // After launching the viewer, ID_QR must be finishing.
        assertTrue(qr.isFinishing());
    }

    @Test
    public void licenceDownloadFailsWithoutWritingALicence() {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        activity.findViewById(R.id.btnrecibir_CF).performClick();
        // Pressing the positive button confirms the download dialog; the result only appears after
        // Fixtures.idle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        // The toast itself is the failure message, so a different toast shows up in the report.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error al descargar: "));
        // A failed download must not leave an encrypted licence file behind.
        assertFalse(new File(reports, "licmonazos_noborrar.encrypted").exists());
    }

    @Test
    public void charsetTestPrintsEachCharsetOrSaysThereIsNoPrinter() throws Exception {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // A long press on the encoding label starts the test print; with no printer paired, only
        // the warning toast appears.
        activity.findViewById(R.id.lbl_encoding).performLongClick();
        Fixtures.idle();
        assertEquals("Debe de Encender el Bluetooth y/o configurar una Impresora Disponible",
                ShadowToast.getTextOfLatestToast());

        Fixtures.Printer printer = Fixtures.pairPrinter();
        activity.findViewById(R.id.lbl_encoding).performLongClick();
        Fixtures.idle();
        assertEquals("Finalizo Prueba de Encoding.", ShadowToast.getTextOfLatestToast());
        String printed = printer.printed();
        for (String charset : new String[] {"IBM860", "windows-1252", "UTF-8"}) {
            // One sample line per charset: its name, then accented letters, ñ and the colón sign,
            // then LF and CR.
            String sample = charset + "--> \u00f1 \u00a2 \u00e1 \u00e9 \u00ed \u00f3 \u00fa $ \n\r";
            // ISO-8859-1 turns each byte into exactly one char, so the check compares the
            // charset's encoded bytes one for one with what the printer received.
            assertTrue(charset, printed.contains(new String(sample.getBytes(charset), StandardCharsets.ISO_8859_1)));
        }
    }
}
