/*
 * Checks RecibirNums, the screen that receives a shared image. Each test draws a zxing QR code
 * into a PNG in the external Reporte Tiempos folder, hands it over as an ACTION_SEND intent with a
 * FileProvider content URI, and inspects the CrearPapelito intent that results. In the QR text,
 * the first line is the client, the second is the draw, and each further line is a play written as
 * amountXn1-n2-n3.
 */
package com.lorradex.monazos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecibirNumsTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.freshDatabase();
    }

    /**
     * Shares a PNG holding a QR code of text (a blank image when text is null) with RecibirNums, as
     * a share sheet hands it: a content URI of the app's FileProvider.
     */
    private static RecibirNums share(String text) throws Exception {
        // A 300 by 300 white bitmap; with null text it stays blank, which gives the case where no
        // QR code can be found.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // The matrix matches the bitmap's size, so each module maps to one pixel: black where
            // it is set and white elsewhere.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int x = 0; x < 300; x++) {
                for (int y = 0; y < 300; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        // getUriForFile throws IllegalArgumentException for a file outside the paths that the
        // provider's configuration covers, so the image is written under this external folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "Reporte Tiempos");
        folder.mkdirs();
        File file = new File(folder, "shared.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(Fixtures.context(), "com.lorradex.monazos", file));
        // setup() takes the activity through create, start and resume, so it has already handled
        // the intent when share returns.
        return Robolectric.buildActivity(RecibirNums.class, intent).setup().get();
    }

    @Test
    public void sharedQrOpensTheTicketWithItsPlays() throws Exception {
        // Of the play lines, only the full three-number plays with a non-zero amount survive;
        // "hola", the zero amount and the two-number play are dropped, a toast starting "error 6"
        // is shown, and the activity still finishes.
        RecibirNums activity = share("Ana\n1-Dia Orden\n500X12-34-56\nhola\n0X1-2-3\n250X1-2\n100X7-8-9");
        Intent ticket = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrearPapelito.class.getName(), ticket.getComponent().getClassName());
        assertEquals("Ana", ticket.getStringExtra("cliente"));
        assertEquals("1-Dia Orden", ticket.getStringExtra("sorteo"));
        assertEquals(Arrays.asList("500X12-34-56", "100X7-8-9"), ticket.getStringArrayListExtra("numeros"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("error 6"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableEntryDateStillOpensTheTicket() throws Exception {
        // An empty fecha_ingreso setting must not stop the ticket from opening with its play.
        Fixtures.setting("fecha_ingreso", "");
        Intent ticket = shadowOf(share("Ana\n1-Dia Orden\n500X12-34-56")).getNextStartedActivity();
        assertEquals(Arrays.asList("500X12-34-56"), ticket.getStringArrayListExtra("numeros"));
    }

    @Test
    public void imageWithoutQrOpensNothing() throws Exception {
        // The blank image decodes to no text, so no ticket intent may be started.
        assertNull(shadowOf(share(null)).getNextStartedActivity());
    }
}
