/*
 * Turns the text passed in the "id_qr" extra into a QR code, shows it, saves it as a PNG and hands
 * that file to an image viewer. onCreate encodes the text with ZXing and paints the result into
 * qrImage, then calls saveAndOpenQr. saveAndOpenQr reads the bitmap back from that same ImageView,
 * so the image has to be set before the save runs. The saved file is shared through a FileProvider
 * content URI with read permission granted to the viewer.
 */
package com.lorradex.monazos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.printer.BluetoothPrinter;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

public class ID_QR extends AppCompatActivity {
    /**
     * Stays empty when the extra is missing; ZXing rejects empty contents with an
     * IllegalArgumentException, which the generic catch below only logs, so no image is shown or
     * saved.
     */
    String qrText = "";
    ImageView qrImage;
    RelativeLayout container;
    BluetoothPrinter printer = new BluetoothPrinter();
    String qrData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_qr);
        qrImage = (ImageView) findViewById(R.id.img_resultado);
        container = (RelativeLayout) findViewById(R.id.CL_principal);
        Bundle bundle = getIntent().getExtras();
        // With no extras at all nothing is encoded, shown or saved, and the screen stays on its
        // bare layout.
        if (bundle != null) {
            if (bundle.getString("id_qr") != null) {
                qrText = bundle.getString("id_qr");
            }

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            try {
                // 384 by 384 is the requested pixel size; the matrix comes back scaled to at least
                // that, quiet zone included, so width and height are read from the matrix rather
                // than assumed.
                BitMatrix bitMatrix = qrCodeWriter.encode(this.qrText, BarcodeFormat.QR_CODE, 384, 384);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                // RGB_565 has no alpha channel, which is enough for a picture that holds only
                // black and white.
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                // Paint each module of the QR matrix black or white
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                qrImage.setImageBitmap(bmp);
                // Failures thrown from the save that it does not catch itself, such as a
                // FileProvider path error, land in the catch blocks below and are only logged.
                saveAndOpenQr();
            } catch (WriterException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The fixed name overwrites the previous mi_id.png each time. After writing, it opens the file
     * in a viewer and leaves this activity; a failed write only shows its error.
     */
    private void saveAndOpenQr() {
        String fileName = "mi_id.png";
        // The folder sits at the root of external storage and is the same "Reporte Tiempos" folder
        // that ResultadoimagenQR writes into.
        File storagePath = Environment.getExternalStorageDirectory();
        File myDir = new File(storagePath, "/" + "Reporte Tiempos");
        File imagenFile = new File(storagePath, "/" + "Reporte Tiempos/" + fileName);
        if (!myDir.exists()) {
            boolean success = false;
            try {
                // mkdir creates only this last level and reports failure by returning false, not
                // by throwing; in that case no toast appears here and the write below fails and
                // shows its own error.
                success = myDir.mkdir();
            } catch (SecurityException e) {
                Toast.makeText(getApplicationContext(), "Error al crear el directorio", Toast.LENGTH_LONG).show();
            }
            if (success) {
                Toast.makeText(getApplicationContext(), "Se creó el directorio " + "/" + "Reporte Tiempos" + " para guardar los reportes", Toast.LENGTH_LONG).show();
            }
        }
        try {
            // The cast holds because setImageBitmap in onCreate wraps the bitmap in a
            // BitmapDrawable; if onCreate never set an image, the error is caught below.
            BitmapDrawable draw = (BitmapDrawable) qrImage.getDrawable();
            Bitmap bitmap = draw.getBitmap();
            FileOutputStream outStream = new FileOutputStream(imagenFile);
            try {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws; that
                // exception still reaches the outer catch and its toast.
                outStream.close();
            }
        } catch (Exception e) {
            // Without the file there is nothing to open; the screen stays on the QR code.
            Toast.makeText(getApplicationContext(), "Error al crear imagen: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // The authority string has to match the provider declared for the app, and the file must
        // lie under one of that provider's configured paths, or getUriForFile throws.
        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.lorradex.monazos", imagenFile);
        Intent target = new Intent();
        target.setAction(Intent.ACTION_VIEW);
        target.setDataAndType(photoURI, "image/*");
        // Without this grant the viewer app could not read the content URI.
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(target);
        onBackPressed();
    }


}
