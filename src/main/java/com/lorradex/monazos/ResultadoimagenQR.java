/*
 * Builds a QR code from a client, a draw and a list of plays passed in the intent, shows it with
 * the total amount, saves it as a PNG and opens it in an image viewer. onCreate assembles
 * qrContent as a client line, a draw line and one "amountXnumber" line per play, the layout
 * RecibirNums parses back. It paints the code into qrImage and then calls saveQrImage, which reads
 * the bitmap back from that view. saveQrImage names the file from the draw and date, keeps it
 * inside the "Reporte Tiempos" folder, writes it, launches the viewer and leaves this activity.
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
import android.widget.TextView;
import android.widget.Toast;

import app.printer.BluetoothPrinter;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ResultadoimagenQR extends AppCompatActivity {
    ArrayList<String> numbers = new ArrayList<>();
    /**
     * Accumulates the QR text line by line; every piece added ends with "\n".
     */
    String qrContent = "";
    String date = "";
    String drawName = "";
    String clientName = "";
    String totalAmount = "";
    ImageView qrImage;
    RelativeLayout container;
    TextView totalText;
    BluetoothPrinter printer = new BluetoothPrinter();
    String suffix = "";
    /**
     * Only the exact value "si" changes anything: it adds "_enc" to the file name.
     */
    String encrypted = "no";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultadoimagen);
        qrImage = (ImageView) findViewById(R.id.img_resultado);
        totalText = (TextView) findViewById(R.id.txt_totalmonto);
        container = (RelativeLayout) findViewById(R.id.CL_principal);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getString("cliente") != null) {
                // The trailing newline makes the client its own line of QR text; a missing extra
                // adds no line at all.
                clientName = bundle.getString("cliente") + "\n";
            }
            if (bundle.getString("totalmonto") != null) {
                // The total is only displayed and is not part of the QR content.
                totalText.setText(bundle.getString("totalmonto"));
            }
            if (bundle.getString("sorteo") != null) {
                drawName = bundle.getString("sorteo") + "\n";
            }
            if (bundle.getString("fecha") != null) {
                date = bundle.getString("fecha") + "\n";
            }
            if (bundle.getString("encriptar") != null) {
                encrypted = bundle.getString("encriptar");
            }
            qrContent += clientName + drawName;
            if (bundle.getStringArrayList("numeros") != null) {
                numbers = bundle.getStringArrayList("numeros");
                if (numbers != null) {
                    for (String entry : numbers
                            ) {
                        // Each entry is expected as "amountXnumber", with the amount before the
                        // first X and the number after it.
                        String[] numsplit = entry.split("X");
                        String amount = numsplit[0];
                        String number = numsplit[1];
                        // Pads a single-character number, so "5" becomes "05", while "12-34-56"
                        // passes unchanged.
                        if (number.length() == 1) {
                            number = "0" + number;
                        }
                        // Commas are stripped so an amount like "1,500" is written as "1500",
                        // which Integer.parseInt in RecibirNums can read.
                        qrContent += amount.replace(",", "") + "X" + number + "\n";
                    }
                }
            }
            QRCodeWriter qrWriter = new QRCodeWriter();
            try {
                // Requested at 254 by 254 pixels; the painting loop below uses the matrix's own
                // width and height.
                BitMatrix bitMatrix = qrWriter.encode(this.qrContent, BarcodeFormat.QR_CODE, 254, 254);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                // Paint each module of the QR matrix black or white
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                qrImage.setImageBitmap(bmp);
                saveQrImage();
            } catch (WriterException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void saveQrImage() {
        String fileName;
        if (encrypted.equals("si")) {
            // The name is built from the draw and date fields exactly as stored in onCreate, so
            // saving the same draw and date again overwrites the earlier file.
            fileName = drawName + "-" + date +"_enc" + ".png";
        }else {
            fileName = drawName + "-" + date + ".png";
        }
        File storagePath = Environment.getExternalStorageDirectory();
        File myDir = new File(storagePath, "/" + "Reporte Tiempos");
        File imagenFile = new File(storagePath, "/" + "Reporte Tiempos/" + fileName);
        if (!myDir.exists()) {
            boolean success = false;
            try {
                success = myDir.mkdir();
            } catch (SecurityException e) {
                Toast.makeText(getApplicationContext(), "Error al crear el directorio", Toast.LENGTH_LONG).show();
            }
            if (success) {
                Toast.makeText(getApplicationContext(), "Se creó el directorio " + "/" + "Reporte Tiempos" + " para guardar los reportes", Toast.LENGTH_LONG).show();
            }
        }
        // The draw and date come from intent extras, so a name containing "../" could point
        // outside the folder; such a name shows the error and nothing is written.
        if (!isInsideDir(myDir, imagenFile)) {
            Toast.makeText(getApplicationContext(), "Error al crear imagen", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            BitmapDrawable draw = (BitmapDrawable) qrImage.getDrawable();
            Bitmap bitmap = draw.getBitmap();
            // FileOutputStream creates the file or truncates an existing one; if the folder could
            // not be made, this throws and the catch shows the error.
            FileOutputStream outStream = new FileOutputStream(imagenFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error al crear imagen: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Same FileProvider authority as ID_QR; the file must lie under a path that provider
        // exposes, or this throws back into onCreate's catch.
        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.lorradex.monazos", imagenFile);
        Intent target = new Intent();
        target.setAction(Intent.ACTION_VIEW);
        target.setDataAndType(photoURI, "image/*");
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(target);
        // Leaving right after launching the viewer means returning from it skips this screen.
        onBackPressed();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the separator added to the
     * base keeps a sibling such as "Reporte Tiempos2" from passing a plain prefix test, and any
     * IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
