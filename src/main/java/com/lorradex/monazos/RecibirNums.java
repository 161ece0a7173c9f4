/*
 * Receives an image shared to the app, reads a QR code from it with the Play Services barcode
 * detector, and opens CrearPapelito with the plays the code lists. Everything runs in onCreate:
 * decode the shared stream, detect QR codes, split the code's text into a client line, a draw line
 * and play lines, then start CrearPapelito and finish. The layout it parses is the one
 * ResultadoimagenQR writes: client, draw, then one play per line. Shares with no image, no
 * decodable bitmap or no QR code leave this screen open with nothing passed on.
 */
package com.lorradex.monazos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.widget.TextView;
import android.widget.Toast;

import app.lottery.LotteryDbHelper;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RecibirNums extends AppCompatActivity {

    TextView txt_msj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recibir_nums);
        txt_msj = (TextView) findViewById(R.id.txt_msj);
        LotteryDbHelper helper = LotteryDbHelper.getInstance(getApplicationContext());
        // ifnull turns a NULL parametros into 'no', which then falls into the unparsed case below.
        String limitedate = helper.queryFirstString("select ifnull(parametros,'no') valor from configuracion where descripcion='fecha_ingreso'");
        // The stored parameter is expected as dd/MM/yyyy. Text that does not parse leaves dateObj
        // null, and the calendar keeps the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date dateObj = null;
        try {
            dateObj = sdf.parse(limitedate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Calendar c = Calendar.getInstance();
        if (dateObj != null) {
            c.setTime(dateObj);
        }
        // Calendar carries the four days over month and year ends, starting from the stored date
        // when it parsed and from the current moment otherwise.
        c.add(Calendar.DAY_OF_MONTH, 4);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        // Only shares carrying an EXTRA_STREAM URI whose MIME type starts with "image/" are
        // handled; anything else leaves the screen as laid out.
        if (imageUri != null && type.startsWith("image/")) {
            Bitmap myBitmap = null;
            try {
                InputStream imageStream = getContentResolver().openInputStream(imageUri);
                // decodeStream gives null for data it cannot turn into a bitmap, which the null
                // check below catches along with open failures.
                myBitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
            } catch (IOException e) {
                Toast.makeText(this, "error 8: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // An image that could not be opened or decoded gives no frame to read.
            if (myBitmap == null) {
                return;
            }
            Frame frame = new Frame.Builder().setBitmap(myBitmap).build();
            // Restricting the detector to QR_CODE makes it ignore any other barcode formats in the
            // picture.
            BarcodeDetector detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
            SparseArray<Barcode> barcodes = detector.detect(frame);
            // The detector is used for this single frame only, so its resources are released right
            // after detection.
            detector.release();
            if (barcodes.size() > 0) {
                try {
                    // Only the entry at index 0 is read, even when the image holds several QR
                    // codes.
                    Barcode thisCode = barcodes.valueAt(0);
                    String qrcodelarge = thisCode.rawValue;
                    ArrayList<String> amounts = new ArrayList<>();
                    BufferedReader reader = new BufferedReader(new StringReader(qrcodelarge));
                    String line;
                    // x counts the lines read so far; 0 and 1 are the header lines, and every
                    // later value means a play line.
                    int x = 0;
                    String cliente = "", sorteo = "";
                    // First line is the client, second the draw, the rest are "amountXnumber-number-number" plays
                    while ((line = reader.readLine()) != null) {
                        if (x == 0) {
                            cliente = line;
                            x++;
                            continue;
                        } else if (x == 1) {
                            sorteo = line;
                            x++;
                            continue;
                        }
                        try {
                            String[] numsplit = line.split("X");
                            // Parsing all four parts checks that the line has the form
                            // amountXnum-num-num. For example, "500X12-34-56" gives 500, 12, 34 and
                            // 56 and is kept. A line that fails to parse shows a toast and is skipped.
                            int chequeo = Integer.parseInt(numsplit[0]);
                            // Split on X, "500X12-34-56X9" gives three parts and only the first
                            // two are checked, so that line is kept. A line with no X or fewer
                            // than three dash parts throws ArrayIndexOutOfBoundsException and is
                            // handled like any parse error.
                            int chequeo1 = Integer.parseInt(numsplit[1].split("-")[0]);
                            int chequeo2 = Integer.parseInt(numsplit[1].split("-")[1]);
                            int chequeo3 = Integer.parseInt(numsplit[1].split("-")[2]);
                            // The check compares text, so only an amount written exactly "0" is
                            // dropped. "00X12-34-56" would be kept.
                            if (!numsplit[0].equals("0")) {
                                // The original line text is stored rather than the parsed numbers,
                                // so leading zeros such as "05" reach CrearPapelito as written.
                                amounts.add(line);
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, "error 6: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        x++;
                    }
                    reader.close();
                    Intent in = new Intent(this, CrearPapelito.class);
                    // If CrearPapelito is already in the task, the activities above it are cleared
                    // and it receives these extras instead of a second copy being stacked.
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    in.putStringArrayListExtra("numeros", amounts);
                    // A code with fewer than two lines leaves the missing header as an empty
                    // string.
                    in.putExtra("cliente", cliente);
                    in.putExtra("sorteo", sorteo);
                    startActivity(in);
                    // Finishing here means pressing back in CrearPapelito does not return to this
                    // screen.
                    finish();
                } catch (IOException ex) {
                    System.out.println("error: " + ex.getMessage());
                    Toast.makeText(this, "error 6: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

}
