/*
 * Fills a ticket layout with header, number and detail text from the Intent extras, then draws
 * that layout into a bitmap. The bitmap is saved as a PNG in the "Reporte Tiempos" folder on
 * external storage and opened in an image viewer through ACTION_VIEW. The activity then closes
 * itself, so it exists only to produce and hand off the image.
 */
package com.lorradex.monazos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class ReportImageActivity extends AppCompatActivity {

    TextView headerView, numbers1View, numbers2View, numbers3View, numbers4View, detailView;
    RelativeLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crearimagenrvlayout);

        headerView = (TextView) findViewById(R.id.txtencabezado_IR);
        numbers1View = (TextView) findViewById(R.id.txtnumeros_uno_IR);
        numbers2View = (TextView) findViewById(R.id.txtnumeros_dos_IR);
        numbers3View = (TextView) findViewById(R.id.txtnumeros_tres_IR);
        numbers4View = (TextView) findViewById(R.id.txtnumeros_cuatro_IR);
        detailView = (TextView) findViewById(R.id.txtdetalle_IR);
        mainLayout = (RelativeLayout) findViewById(R.id.principal);

        // These placeholders name the file only when there are no extras. A missing key inside the
        // extras gives null instead, so a draw type "A" with no date gives "A-null.png".
        String fileName = "no definido todavia";
        String fechaSorteo = "no definida todavia";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String encabezadoTicket = extras.getString("encabezado");
            String num1 = extras.getString("nums1");
            String num2 = extras.getString("nums2");
            String num3 = extras.getString("nums3");
            String num4 = extras.getString("nums4");
            String detail = extras.getString("detalle");
            fileName = extras.getString("tipo_sorteo");
            fechaSorteo = extras.getString("fecha_sorteo");

            headerView.setText(encabezadoTicket);
            numbers1View.setText(num1);
            numbers2View.setText(num2);
            numbers3View.setText(num3);
            numbers4View.setText(num4);
            detailView.setText(detail);
        }

        // The file name joins the draw type and date; for example "A" and "B" give "A-B.png". A
        // second report with the same pair overwrites the first.
        fileName = fileName + "-" + fechaSorteo + ".png";

        File archivosdir = Environment.getExternalStorageDirectory();
        File misArchivos = new File(archivosdir, "/Reporte Tiempos");
        File outputFile = new File(archivosdir, "/Reporte Tiempos/" + fileName); //NOMBRE ARCHIVO

        // If mkdir returns false without throwing, nothing is shown here; the FileOutputStream
        // below then fails and the catch reports the error.
        if (!misArchivos.exists()) {
            boolean isDirCreated = false;
            try {
                isDirCreated = misArchivos.mkdir();
            } catch (SecurityException e) {
                isDirCreated = false;
                Toast.makeText(this, "Error al crear el directorio", Toast.LENGTH_LONG).show();
            }
            if (isDirCreated) {
                Toast.makeText(this, "Se creó el directorio " + "/Reporte Tiempos" + " para guardar los reportes", Toast.LENGTH_LONG).show();
            }
        }

        try {

            mainLayout.setDrawingCacheEnabled(true);
            // Measuring with UNSPECIFIED lets the layout take its natural size instead of the
            // screen's, so a tall ticket is captured whole even though it has not been laid out
            // yet.
            mainLayout.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
            mainLayout.layout(0, 0, mainLayout.getMeasuredWidth(), mainLayout.getMeasuredHeight());
            mainLayout.buildDrawingCache(true);
            // The bitmap is copied before the drawing cache is disabled, because disabling the
            // cache discards the cached bitmap.
            Bitmap mainBitmap = Bitmap.createBitmap(mainLayout.getDrawingCache(), 0, 0, mainLayout.getMeasuredWidth(), mainLayout.getMeasuredHeight());
            mainLayout.setDrawingCacheEnabled(false);

            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            try {
                // PNG is lossless, so the quality value of 100 has no effect.
                mainBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error al crear imagen: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // Returning here skips the viewer and onBackPressed, so the activity stays open when
            // an error occurs.
            return;
        }

        Uri uriFile = Uri.fromFile(outputFile);
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.setDataAndType(uriFile, "image/*");
        startActivity(browserIntent);
        // Closes this activity right after launching the viewer, so going back skips the rendered
        // layout.
        onBackPressed();

    }


}
