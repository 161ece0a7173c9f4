/*
 * Renders a ticket layout, filled from intent extras, into a PNG in the external storage folder
 * "Reporte Tiempos", then hands that image to an image viewer and closes itself. All of the work
 * runs in onCreate before the screen is ever drawn, so the layout is measured and laid out by hand
 * before it is captured. If capturing or writing fails, a toast reports the error and the viewer
 * is not launched.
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

public class crea_papelito_img extends AppCompatActivity {
    TextView header, nums, detalle;
    RelativeLayout layout_root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.crearimagenfactura);
        header = (TextView) findViewById(R.id.txtencabezado_IR);
        nums = (TextView) findViewById(R.id.txtnumeros_uno_IR);
        detalle = (TextView) findViewById(R.id.txtdetalle_IR);
        layout_root = (RelativeLayout) findViewById(R.id.principal);
        // These placeholders survive only when there are no extras at all. With extras, a missing
        // key makes getString return null, which the filename below spells as "null".
        String tipo_sorteo = "no definido todavia";
        String nombre_cliente = "no definido todavia";
        String fecha_sorteo = "no definida todavia";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            header.setText(extras.getString("encabezado"));
            nums.setText(extras.getString("nums1"));
            detalle.setText(extras.getString("detalle"));
            tipo_sorteo = extras.getString("tipo_sorteo");
            nombre_cliente = extras.getString("cliente_sorteo");
            fecha_sorteo = extras.getString("fecha_sorteo");
        }

        // Client, draw type and draw date form the name: X, Y and Z give "XY-Z.png". Repeating the
        // same values truncates and overwrites the earlier image.
        String filename = nombre_cliente + tipo_sorteo + "-" + fecha_sorteo + ".png";
        File sd = Environment.getExternalStorageDirectory();
        File dest = new File(sd, "/Reporte Tiempos");
        File file = new File(sd, "/Reporte Tiempos/" + filename);


        boolean success = true;
        // When mkdir returns false there is no toast at all, and only a SecurityException reports
        // an error. In either case the code still goes on to try writing the file.
        if (!dest.exists()) {
            try {
                success = dest.mkdir();
            } catch (SecurityException e) {
                success = false;
                Toast.makeText(this, "Error al crear el directorio", Toast.LENGTH_LONG).show();
            }
            if (success) {
                Toast.makeText(this, "Se creó el directorio " + "/Reporte Tiempos" + " para guardar los reportes", Toast.LENGTH_LONG).show();
            }
        }

        try {
            layout_root.setDrawingCacheEnabled(true);
            // UNSPECIFIED specs let the layout take its full natural size rather than the
            // screen's. layout() then gives it bounds, because nothing has been drawn yet during
            // onCreate.
            layout_root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            layout_root.layout(0, 0, layout_root.getMeasuredWidth(), layout_root.getMeasuredHeight());
            layout_root.buildDrawingCache(true);
            // The bitmap is built from the drawing cache while caching is still on. The next line
            // turns caching off only after that.
            Bitmap b = Bitmap.createBitmap(layout_root.getDrawingCache(), 0, 0, layout_root.getMeasuredWidth(), layout_root.getMeasuredHeight());
            layout_root.setDrawingCacheEnabled(false); // clear drawing cache
            FileOutputStream fos = new FileOutputStream(file);
            try {
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // Without the file there is nothing to open; the screen stays on the ticket.
            Toast.makeText(this, "Error al crear imagen: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Uri imageUri = Uri.fromFile(file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(imageUri, "image/*");
        startActivity(intent);
        onBackPressed();

    }
}
