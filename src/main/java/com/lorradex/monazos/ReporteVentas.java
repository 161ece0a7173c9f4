/*
 * Shows, for one draw type and one date, the sales totals per number combination read from the
 * local SQLite database, and lets the user print, export, preview, encode as QR or upload them.
 * Changing the spinner selection or the date text calls loadSales, which refills the shared ventas
 * list in place and refreshes the RecyclerView, count label and total. Every action button then
 * works from that list plus the current spinner text and date, so it reflects the last load rather
 * than a fresh query. Spinner items have the form "id-descripcion", and the id before the first
 * hyphen keys the database queries. Bluetooth printing and the server upload run in AsyncTasks
 * behind non-cancelable progress dialogs, and their result strings come back to the UI thread as a
 * toast or an alert.
 */
package com.lorradex.monazos;

import app.lottery.AltTextRecord;
import app.lottery.LotteryDbHelper;
import app.printer.BluetoothPrinter;
import app.report.ExcelReportWriter;
import app.report.TextReportWriter;
import app.ui.recycler.VentasAdapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jxl.write.WriteException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReporteVentas extends AppCompatActivity {

    /**
     * Holds the draw date as dd-MM-yyyy text, the same format loadSales compares against in SQL;
     * it is disabled, so only the date picker listener changes it, and each change reloads the
     * sales.
     */
    EditText txtFecha;

    RecyclerView recyclerVentas;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    Spinner spnSorteo;
    ImageButton btnCambiaFecha;
    FloatingActionButton btnImprimir,btnExcel,btnQR,btnEnvio,btnTxt,btnImagen;
    TextView txtTotalVentas,lblRegistros;

    /**
     * Shared list of aggregated sales rows: loadSales clears and refills it, the adapter displays
     * this same object, and the exports, the QR view and both background tasks read it.
     */
    List<AltTextRecord> ventas=new ArrayList<>();

    /**
     * Set from the business name and the spinner text just before the QR screen is launched, then
     * passed as extras.
     */
    String cliente="";
    String sorteo="";

    BluetoothPrinter printer=new BluetoothPrinter();
    ExcelReportWriter excelWriter=new ExcelReportWriter();
    /**
     * Appended to the invoicing error toast in showResultToast.
     */
    String errorDetail="";

    TextReportWriter txtWriter=new TextReportWriter();

    /**
     * The loop runs from 0 to n inclusive, so it appends n+1 spaces whatever the length of s;
     * padRight("500 X 12,34,56", 12) returns that text followed by 13 spaces, so lines are not
     * padded to a fixed width.
     */
    private String padRight(String s, int n) {
        String result="" +s;
        for(int t=0;t<=n;t++){
            result=result + " ";
        }
        return result;
    }

    private void showResultToast(String result){

        // Each status code is tested by its own if, so an unrecognised string shows no toast;
        // result must not be null, which holds because PrintReportTask only returns "ok",
        // "error_ei", "error_ba" or "error_ef".
        if(result.equals("ok")){
            Toast.makeText(getApplicationContext(),"Impresion Realizada Exitosamente.",Toast.LENGTH_LONG).show();

        }
        if(result.equals("error_db")){
            Toast.makeText(getApplicationContext(),"Error al Insertar en Base de Datos.",Toast.LENGTH_LONG).show();

        }
        if(result.equals("error_ei")){
            Toast.makeText(getApplicationContext(),"No se Encuentra la Impresora.",Toast.LENGTH_LONG).show();

        }
        if(result.equals("error_ba")){
            Toast.makeText(getApplicationContext(),"Debe de Encender el Bluetooth y/o configurar una Impresora Disponible",Toast.LENGTH_LONG).show();

        }

        if(result.equals("error_ef")){
            Toast.makeText(getApplicationContext(),"Error en Facturacion."+errorDetail,Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Writes the workbook first, then offers to open or share it; any failure inside the writer
     * skips the dialog and shows only the error toast.
     */
    private void exportExcel(List<AltTextRecord> reportContent){
        LotteryDbHelper db= LotteryDbHelper.getInstance(getApplicationContext());
        // The spinner text is "id-descripcion", so tipo[0] is the numeric id that is placed
        // unquoted into the query; callers check getCount first so a selected item exists.
        String[] tipo=spnSorteo.getSelectedItem().toString().split("-");
        String nombre_Negocio=db.queryFirstString("Select  parametros  from configuracion where descripcion='negocio'");
        // The draw type's "retorno" column, handed to the workbook writer together with the
        // business name from configuration.
        String retorno=db.queryFirstString("Select  retorno  from tipossorteo where id="+tipo[0]);

        try {
            excelWriter.write(reportContent, spnSorteo.getSelectedItem().toString(),
                    txtFecha.getText().toString(), nombre_Negocio, retorno);

            Toast.makeText(getApplicationContext(), "Se ha creado el Reporte en Excel", Toast.LENGTH_LONG).show();

            // Path handed to other apps by both dialog buttons: external storage root, folder
            // "Reporte Tiempos", file named after the spinner text and date, so item "3-Noche"
            // gives "3-Noche-" plus the dd-MM-yyyy date plus ".xls".
            String excelFileName = spnSorteo.getSelectedItem().toString() + "-" + txtFecha.getText().toString() + ".xls";
            File root = android.os.Environment.getExternalStorageDirectory();
            File dirFile = new File(root, "/Reporte Tiempos");
            final File xlsfile = new File(root, "/Reporte Tiempos/" + excelFileName);
            // The folder is created only when absent; a SecurityException is printed and creation
            // failure just skips the toast, so the dialog is shown either way.
            if (!dirFile.exists()) {
                boolean direcorioCreado = false;
                try {
                    direcorioCreado = dirFile.mkdir();
                } catch (SecurityException se) {
                    se.printStackTrace();
                }
                if (direcorioCreado) {

                    Toast.makeText(getApplicationContext(), "Se creó el directorio Reporte Tiempos", Toast.LENGTH_LONG).show();
                }

            }

            // confirma exportado
            new AlertDialog.Builder(this)
                    .setMessage("Reporte Generado, Que Desea hacer?")
                    .setCancelable(true)
                    .setPositiveButton("Abrir", new DialogInterface.OnClickListener() {
                        // ACTION_VIEW with the Excel MIME type; when no installed app handles it,
                        // the ActivityNotFoundException becomes a toast instead of a crash.
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                Uri path = Uri.fromFile(xlsfile);
                                Intent abrir_excel = new Intent();
                                abrir_excel.setAction(Intent.ACTION_VIEW);
                                abrir_excel.setDataAndType(path, "application/vnd.ms-excel");

                                startActivity(abrir_excel);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), "No existe ninguna aplicacion que pueda abrir el archivo", Toast.LENGTH_LONG).show();

                            }

                        }
                    })
                    .setNegativeButton("Compartir", new DialogInterface.OnClickListener() {
                        // Shares the file as EXTRA_STREAM through ACTION_SEND; this startActivity
                        // has no ActivityNotFoundException handler.
                        public void onClick(DialogInterface dialog, int id) {
                            Intent compartir_excel = new Intent(Intent.ACTION_SEND);
                            compartir_excel.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(xlsfile));
                            compartir_excel.setType("text/plain");
                            startActivity(compartir_excel);
                        }
                    }).show();

        } catch (IOException | WriteException e) {
            Toast.makeText(getApplicationContext(),"Error al crear el reporte: "+ e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parses the text as a double and formats with "###,###", which groups thousands with the
     * default locale's separator and drops decimals using half-even rounding, so "1250.0" becomes
     * "1,250" with US symbols and "2.5" becomes "2"; non-numeric text throws
     * NumberFormatException.
     */
    private String formatNumber(String number){
        DecimalFormat formatter = new DecimalFormat("###,###");

        return formatter.format(Double.parseDouble(number));
    }

    /**
     * Builds the report as plain text (header, detail in four chunks, totals footer) and passes it
     * to ReportImageActivity as extras; nothing is drawn in this activity.
     */
    private void previewReport(List<AltTextRecord> reportContent) {
        LotteryDbHelper db=LotteryDbHelper.getInstance(getApplicationContext());
        String nombre_Negocio=db.queryFirstString("Select  parametros  from configuracion where descripcion='negocio'");
        double totalVentas=0;
        String encabezado="";
        encabezado=encabezado + nombre_Negocio +"\n";
        encabezado=encabezado + "=====================================================\n";
        encabezado=encabezado + "REPORTE DE VENTAS\n";
        encabezado=encabezado + "SORTEO: "+spnSorteo.getSelectedItem().toString()+"\n";
        encabezado=encabezado + "FECHA: "+txtFecha.getText().toString()+"\n";
        // The cut time is the device clock at the moment of the call, formatted h:mm a with US
        // symbols, such as "3:05 PM".
        encabezado=encabezado + "HORA DE CORTE: "+new SimpleDateFormat("h:mm a", Locale.US).format(new Date())+"\n";
        encabezado=encabezado + "_____________________________________________________________\n";
        String nums1="";
        String nums2="";
        String nums3="";
        String nums4="";
        String detalle="";
        double totallin=0;

        // With an empty list the loop is skipped, both totals stay 0 and all four chunks stay
        // empty, but the footer is still built and sent.
        if(!reportContent.isEmpty()){
            for(AltTextRecord venta: reportContent){
                totallin=totallin+1;
                // arma todo el detalle
                if(totallin<=250){
                    nums1=nums1+venta.getAmount()+" X "+venta.getNumber()+","+venta.getSecondNumber()+","+venta.getThirdNumber()+"\n";
                }
                if(totallin>=251 && totallin<=500){
                    nums2=nums2+venta.getAmount()+" X "+venta.getNumber()+","+venta.getSecondNumber()+","+venta.getThirdNumber()+"\n";
                }
                if(totallin>=501 && totallin<=750){
                    nums3=nums3+venta.getAmount()+" X "+venta.getNumber()+","+venta.getSecondNumber()+","+venta.getThirdNumber()+"\n";
                }
                if(totallin>=751){
                    nums4=nums4+venta.getAmount()+" X "+venta.getNumber()+","+venta.getSecondNumber()+","+venta.getThirdNumber()+"\n";
                }
                // Integer.parseInt requires whole-number text; an amount such as "500.0" throws
                // NumberFormatException, which nothing here catches.
                totalVentas=totalVentas+Integer.parseInt(venta.getAmount());
            }
        }
        detalle=detalle +"_____________________________________________________________" +"\n";
        // totallin is a double, so String.valueOf gives "3.0" for three lines and formatNumber
        // turns it back into "3".
        detalle=detalle+ "TOTAL DE LINEAS: " +formatNumber(String.valueOf(totallin)) + "\n";
        detalle=detalle+ "TOTAL DE VENTAS: " + formatNumber(String.valueOf(totalVentas))+ "\n";

        detalle=detalle +"             " +"\n";
        detalle=detalle +"             " +"\n";
        detalle=detalle +"             " +"\n";
        // The prebuilt text travels under these extra keys; renaming one here requires the
        // matching change where ReportImageActivity reads it.
        Intent imagen=new Intent(ReporteVentas.this,ReportImageActivity.class);
        imagen.putExtra("encabezado",encabezado);
        imagen.putExtra("nums1",nums1);
        imagen.putExtra("nums2",nums2);
        imagen.putExtra("nums3",nums3);
        imagen.putExtra("nums4",nums4);
        imagen.putExtra("detalle",detalle);
        imagen.putExtra("tipo_sorteo",spnSorteo.getSelectedItem().toString());
        imagen.putExtra("fecha_sorteo",txtFecha.getText().toString());

        startActivity(imagen);
    }

    /**
     * Same flow as exportExcel but with the text writer; it reads the ventas field directly and
     * catches only IOException from the writer.
     */
    private void exportTxt() {

        LotteryDbHelper db= LotteryDbHelper.getInstance(getApplicationContext());
        String[] tipo=spnSorteo.getSelectedItem().toString().split("-");
        String nombre_Negocio=db.queryFirstString("Select  parametros  from configuracion where descripcion='negocio'");
        String retorno=db.queryFirstString("Select  retorno  from tipossorteo where id="+tipo[0]);

        try {
            txtWriter.write(ventas, spnSorteo.getSelectedItem().toString(), txtFecha.getText().toString(), nombre_Negocio, retorno);

            Toast.makeText(getApplicationContext(), "Se ha creado el Archivo", Toast.LENGTH_LONG).show();

            // Same folder as the Excel export, file named "<spinner text>-<dd-MM-yyyy>.txt".
            String txtFileName = spnSorteo.getSelectedItem().toString() + "-" + txtFecha.getText().toString() + ".txt";
            File root = android.os.Environment.getExternalStorageDirectory();
            File dirFile = new File(root, "/Reporte Tiempos");
            final File textfile = new File(root, "/Reporte Tiempos/" + txtFileName);
            if (!dirFile.exists()) {
                boolean direcorioCreado = false;
                try {
                    direcorioCreado = dirFile.mkdir();
                } catch (SecurityException se) {
                    se.printStackTrace();
                }
                if (direcorioCreado) {

                    Toast.makeText(getApplicationContext(), "Se creó el directorio Reporte Tiempos", Toast.LENGTH_LONG).show();
                }

            }

            // confirma exportado
            new AlertDialog.Builder(this)
                    .setMessage("Reporte Generado, Que Desea hacer?")
                    .setCancelable(true)
                    .setPositiveButton("Ver el\n Archivo", new DialogInterface.OnClickListener() {
                        // Opens the file with any viewer for text/plain; a missing handler becomes
                        // a toast.
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                Uri path = Uri.fromFile(textfile);
                                Intent abrir_txt = new Intent();
                                abrir_txt.setAction(Intent.ACTION_VIEW);
                                abrir_txt.setDataAndType(path, "text/plain");

                               startActivity(abrir_txt);

                            }catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), "No existe ninguna aplicacion que pueda abrir el archivo", Toast.LENGTH_LONG).show();

                            }

                        }
                    })
                    .setNegativeButton("Enviar por \n Email", new DialogInterface.OnClickListener() {
                        // Email-style share: the subject carries the date, the body names the draw
                        // and date, the file is attached, and the message/rfc822 type steers the
                        // chooser toward email apps.
                        public void onClick(DialogInterface dialog, int id) {
                            Intent compartir_txt = new Intent(Intent.ACTION_SEND);
                            compartir_txt.putExtra(Intent.EXTRA_SUBJECT, "Reporte de Ventas "+txtFecha.getText());
                            String text="Se adjunta reporte de ventas del sorteo "+spnSorteo.getSelectedItem().toString()+" del día "+txtFecha.getText();
                            compartir_txt.putExtra(Intent.EXTRA_TEXT, text);
                            compartir_txt.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(textfile));
                            compartir_txt.setType("message/rfc822");
                            startActivity(compartir_txt);
                        }
                    }).show();

        } catch (IOException e) {
            Toast.makeText(getApplicationContext(),"Error al crear el reporte",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds ventas from the database for the selected draw type and the date in txtFecha, then
     * updates the count label, the total and the list; it runs on every spinner selection and
     * every date text change.
     */
    private void loadSales() {
        // With no draw types configured it only warns, and the list and labels keep whatever they
        // showed before.
        if(spnSorteo.getCount()==0){
            Toast.makeText(getApplicationContext(),"No ha Configurado Ningún Tipo de Sorteo",Toast.LENGTH_LONG).show();
        } else {
            // Clearing before the query makes each load replace the previous rows instead of
            // appending to them.
            ventas.clear();

            LotteryDbHelper db=LotteryDbHelper.getInstance(getApplicationContext());
            db.queryFirstString("Select  ifnull(parametros,'si')  from configuracion " +
                    "where descripcion='redonventas'");

            String[] tipo=spnSorteo.getSelectedItem().toString().split("-");
            String fechasorteo=txtFecha.getText().toString();
            String numero="";
            String numero1="";
            String numero2="";
            String monto="";
            int totalmonto=0;

            // Keeps only rows with estado 'V', the selected type id and a draw date that strftime
            // renders as the same dd-MM-yyyy text as txtFecha; grouping by the three numbers
            // merges repeats across tickets, so 500 and 300 on 12,34,56 become one row of 800,
            // ordered by number.
            Cursor c = db.rawQuery("SELECT fechadesorteo,tipo.descripcion,numero,numero_dos,numero_tres,sum(det.monto) monto  FROM ventatiemposenc enc,ventatiemposdet det,tipossorteo tipo where " +
                    "enc.id=det.id and enc.tiposorteo=tipo.id and estado='V' and strftime('%d-%m-%Y',enc.fechadesorteo)='"+fechasorteo+"' and enc.tiposorteo =" +tipo[0]+
                    " group by fechadesorteo,descripcion,det.numero,det.numero_dos,numero_tres order by fechadesorteo,tiposorteo,numero asc");

            if (c.moveToFirst()){
                do {
                    // Column 5 is the summed amount and columns 2 to 4 are the three numbers, all
                    // read as strings into a new record.
                    monto=c.getString(5);
                    numero=c.getString(2);
                    numero1=c.getString(3);
                    numero2=c.getString(4);
                    AltTextRecord venta=new AltTextRecord();
                    venta.setNumber(numero);
                    venta.setSecondNumber(numero1);
                    venta.setThirdNumber(numero2);
                    venta.setAmount(monto);
                    ventas.add(venta);
                    // A summed amount that is not whole-number text makes parseInt throw here,
                    // aborting the reload before the labels and adapter are updated.
                    totalmonto=totalmonto+(Integer.parseInt(monto));
                } while (c.moveToNext());

            }

            // The label shows the cursor's row count, which equals the number of records just
            // added.
            if(c.getCount()==0){
                lblRegistros.setText("sin Datos");
            } else {
                String msg=String.valueOf(c.getCount())+" registros";
                lblRegistros.setText(msg);
            }

            c.close();
            // The total is the plain int sum with the colón sign and no grouping, so 12500 shows
            // as "Total de Ventas: ₡12500".
            String msg="Total de Ventas: ₡"+String.valueOf(totalmonto);
            txtTotalVentas.setText(msg);
            // The adapter was constructed with this same list object, so notifying it is enough to
            // redraw the refilled rows.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Captured once when the activity is created; it supplies today's date for txtFecha and the
     * picker's starting date, and the picker listener never updates it.
     */
    Calendar calendario = Calendar.getInstance();
    /**
     * The picker reports a zero-based month, so it adds 1, zero-pads one-digit day and month, and
     * writes dd-MM-yyyy; day 7 with month index 2 gives "07-03-" plus the year, and the setText
     * fires the TextWatcher that reloads.
     */
    private DatePickerDialog.OnDateSetListener listener= new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            String mes="";
            int nmes = month + 1;
            String ano = String.valueOf(year);
            if (String.valueOf(nmes).length() == 1) { mes = "0" + String.valueOf(nmes);}
            else { mes = String.valueOf(nmes); }
            String dia = "";
            if (String.valueOf(dayOfMonth).length() == 1) { dia = "0" + String.valueOf(dayOfMonth);}
            else { dia = String.valueOf(dayOfMonth); }
            String fechaSistema = dia + "-" + mes + "-" + ano;
            txtFecha.setText(fechaSistema);
            }
    };

    /**
     * Binds the views, fills in today's date, connects the list to ventas, fills the spinner from
     * tipossorteo and attaches every handler; data loads come from the spinner and date listeners,
     * not from this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte__ventas);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btnExcel=(FloatingActionButton) findViewById(R.id.btn_Excel_RV);
        btnEnvio=(FloatingActionButton) findViewById(R.id.btnEnvio_RV);
        btnQR=(FloatingActionButton) findViewById(R.id.btnQR_RV);
        btnImprimir=(FloatingActionButton) findViewById(R.id.btnimprimir_RV);
        btnImagen=(FloatingActionButton) findViewById(R.id.btnImagen_RV);
        btnTxt=(FloatingActionButton) findViewById(R.id.btnTxt_RV);
        txtFecha=(EditText) findViewById(R.id.txtfecha_RV);
        recyclerVentas=(RecyclerView) findViewById(R.id.RVjugadas_RV);
        spnSorteo=(Spinner) findViewById(R.id.spnrtiposorteo_RV);
        btnCambiaFecha=(ImageButton) findViewById(R.id.btncambiafecha_RV);
        txtTotalVentas=(TextView) findViewById(R.id.txttotalventas_RV);
        lblRegistros=(TextView) findViewById(R.id.lbl_registros);

        // Disabling the field keeps the date reachable only through the picker, which guarantees
        // the dd-MM-yyyy format the SQL filter relies on.
        txtFecha.setEnabled(false);

        String fechaSistema = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(calendario.getTime());

        // This setText runs before the TextWatcher is attached, so it does not call loadSales.
        txtFecha.setText(fechaSistema);


        layoutManager = new LinearLayoutManager(this);
        recyclerVentas.setLayoutManager(layoutManager);

        // The adapter receives the ventas object itself; loadSales mutates it in place rather than
        // replacing it.
        adapter = new VentasAdapter(this, ventas);
        recyclerVentas.setAdapter(adapter);

        // Builds "id-descripcion" entries; the spinner adapter is set only when at least one row
        // exists, otherwise getCount stays 0, which every button and loadSales check.
        Cursor consultatipos= LotteryDbHelper.getInstance(getApplicationContext()).rawQuery("select id,descripcion from tipossorteo");
        ArrayList<String> sorteos = new ArrayList<String>();
        if(consultatipos.moveToFirst()){
            do{
                sorteos.add(consultatipos.getInt(0)+"-"+consultatipos.getString(1));
            }while (consultatipos.moveToNext());
            ArrayAdapter<String> listaAdapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,sorteos);
            listaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSorteo.setAdapter(listaAdapter);
        }

        //--- este codigo es para imprimir desde bluetooth
        btnImprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(spnSorteo.getCount()==0){
                    Toast.makeText(getApplicationContext(),"No ha Configurado Ningún Tipo de Sorteo",Toast.LENGTH_LONG).show();
                }else {
                    // Task parameters are the spinner text, the date text and an empty third value
                    // that the task stores as extra.
                    new PrintReportTask().execute(spnSorteo.getSelectedItem().toString(), txtFecha.getText().toString(),"");
                }
            }
        });
        // --- fin de click de imprimir
        btnExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(spnSorteo.getCount()==0){
                    Toast.makeText(getApplicationContext(),"No ha Configurado Ningún Tipo de Sorteo",Toast.LENGTH_LONG).show();
                }else {
                    exportExcel(ventas);
                }
            }
        });

        btnQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(spnSorteo.getCount()==0){
                    Toast.makeText(getApplicationContext(),"No ha Configurado Ningún Tipo de Sorteo",Toast.LENGTH_LONG).show();
                } else {
                    // The QR total is summed with Double.parseDouble, so amounts "500" and "300"
                    // give 800.0 and the "totalmonto" extra carries "800.0".
                    double totalmontoQR=0;
                    ArrayList<String> data = new ArrayList<String>();

                    for(AltTextRecord venta: ventas){
                        // Each QR entry is the amount, an "X", and the three numbers joined by
                        // hyphens, so 500 on 12, 34 and 56 gives "500X12-34-56".
                        String numero=venta.getNumber()+"-"+venta.getSecondNumber()+"-"+venta.getThirdNumber();
                        String monto=venta.getAmount();
                        data.add(monto+"X"+numero);
                        totalmontoQR=totalmontoQR+Double.parseDouble(monto);
                    }
                    LotteryDbHelper db= LotteryDbHelper.getInstance(getApplicationContext());
                    String nombre_Negocio=db.queryFirstString("Select  parametros  from configuracion where descripcion='negocio'");

                    cliente=nombre_Negocio;
                    sorteo=spnSorteo.getSelectedItem().toString();

                    Intent imagen = new Intent(ReporteVentas.this, ResultadoimagenQR.class);
                    imagen.putStringArrayListExtra("numeros", data);
                    imagen.putExtra("cliente", cliente);
                    imagen.putExtra("sorteo", sorteo);
                    imagen.putExtra("fecha", txtFecha.getText().toString());
                    imagen.putExtra("encriptar", "no");
                    imagen.putExtra("totalmonto", String.valueOf(totalmontoQR));
                    // NEW_TASK together with CLEAR_TOP means that if ResultadoimagenQR is already
                    // in the task, the activities above it are cleared and it is brought forward.
                    imagen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(imagen);
                }

            }
        });

        btnTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(spnSorteo.getCount()==0){
                    Toast.makeText(getApplicationContext(),"No ha Configurado Ningún Tipo de Sorteo",Toast.LENGTH_LONG).show();
                }else {
                    exportTxt();
                }
            }
        });

        btnImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(spnSorteo.getCount()==0){
                    Toast.makeText(getApplicationContext(),"No ha Configurado Ningún Tipo de Sorteo",Toast.LENGTH_LONG).show();
                }else {
                    previewReport(ventas);
                }
            }
        });

        btnEnvio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(spnSorteo.getCount()==0){
                    Toast.makeText(getApplicationContext(),"No ha Configurado Ningún Tipo de Sorteo",Toast.LENGTH_LONG).show();
                }else {

                    // tipo[1] is only the description up to its first hyphen, so "4-Tarde-Extra"
                    // sends "Tarde" as the draw name; the task receives id, dd-MM-yyyy date and
                    // that name.
                    String[] tipo=spnSorteo.getSelectedItem().toString().split("-");
                    String fechasorteo=txtFecha.getText().toString();

                    new SendSalesTask().execute(tipo[0],fechasorteo,tipo[1]);

                }
            }
        });


        // Each selection reloads ventas for the newly chosen draw type.
        spnSorteo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadSales();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        txtFecha.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text change, including the single setText from the date picker, reloads
                // ventas for the new date.
                loadSales();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnCambiaFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 1111 is the only id onCreateDialog builds; the Activity creates managed
                // dialogs once per id and reuses them on later calls.
                showDialog(1111);
            }
        });
    }
    /**
     * For id 1111 returns a DatePickerDialog starting at the creation-time calendar date and wired
     * to listener; any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 1111:
                int ano = calendario.get(Calendar.YEAR);
                int dia = calendario.get(Calendar.DAY_OF_MONTH);
                int mes = calendario.get(Calendar.MONTH);
                // noinspection deprecation
                return new DatePickerDialog(this, listener, ano, mes, dia);
        }
        return null;
    }
    /**
     * Composes the printer ticket from ventas in the background and prints it, returning a status
     * code that onPostExecute maps to a toast on the UI thread.
     */
    class PrintReportTask extends AsyncTask<String, Integer, String> {

        String sorteo;
        String fecha;
        String extra;

        /**
         * Created when the task object is constructed, which happens on the UI thread inside the
         * print button handler.
         */
        ProgressDialog progressDialog = new ProgressDialog(ReporteVentas.this);

        @Override
        protected String doInBackground(String... params) {

            sorteo=params[0];
            fecha=params[1];
            extra=params[2];

            try {
                // Order of checks: no paired printer returns "error_ba", a failed connect returns
                // "error_ei", and any exception while printing disconnects and returns "error_ef".
                if(printer.findPairedPrinter(ReporteVentas.this)) {

                    boolean connected=printer.connect(ReporteVentas.this);
                    if (connected) {

                        double totalVentas=0;
                        String encabezado="";

                        LotteryDbHelper db= LotteryDbHelper.getInstance(getApplicationContext());
                        String nombre_Negocio=db.queryFirstString("Select  parametros  from configuracion where descripcion='negocio'");
                        String saltolinea=db.queryFirstString("Select  parametros  " +
                                " from configuracion where descripcion='nuevalinea'");

                        // The configured "nuevalinea" value "nueva" selects "\n"; any other value
                        // keeps "\r" as the line ending.
                        String salto="\r";
                        if(saltolinea.equals("nueva")){
                            salto="\n";
                        }

                        String tipo_impresora=db.queryFirstString("Select  parametros  " +
                                " from configuracion where descripcion='tipo_impresora'");

                        String lineas="------------------------------------------------";
                        String igual="================================================";
                        int padding=18;

                        // "58mm" switches to 32-character rules and a padding of 12; any other
                        // printer type keeps 48-character rules and 18.
                        if(tipo_impresora.equals("58mm")){
                            lineas="--------------------------------";
                            igual="================================";
                            padding=12;
                        }

                        encabezado=encabezado + lineas;
                        encabezado=encabezado + nombre_Negocio +salto;
                        encabezado=encabezado +  lineas +salto;
                        encabezado=encabezado + "REPORTE DE VENTAS" +salto;
                        encabezado=encabezado + "SORTEO: "+sorteo+salto;
                        encabezado=encabezado + "FECHA: "+fecha+salto;
                        encabezado=encabezado + "HORA DE CORTE: "+new SimpleDateFormat("h:mm a", Locale.US).format(new Date())+salto;
                        encabezado=encabezado + igual +salto;
                        double totallin=0;
                        if(!ventas.isEmpty()){
                            for(AltTextRecord venta: ventas){
                                // Each line is the grouped amount, " X " and the comma-joined
                                // numbers, followed by trailing spaces from padRight; amount
                                // "1500" on a 58mm printer gives "1,500 X 12,34,56" plus 13
                                // spaces.
                                totallin=totallin+1;
                                // arma todo el detalle

                                encabezado=encabezado + padRight(formatNumber(venta.getAmount())+ " X " +
                                        venta.getNumber()+","+venta.getSecondNumber()+","+venta.getThirdNumber()
                                        , padding) +salto;
                                // A non-integer amount throws here and ends in the catch, which
                                // returns "error_ef".
                                totalVentas=totalVentas+Integer.parseInt(venta.getAmount());
                            }
                        }
                        encabezado=encabezado +igual +salto;
                        encabezado=encabezado + "TOTAL DE LINEAS: " +formatNumber(String.valueOf(totallin))  +salto;
                        encabezado=encabezado + "TOTAL DE VENTAS: " + formatNumber(String.valueOf(totalVentas)) +salto;

                        encabezado=encabezado +"             " +salto;
                        encabezado=encabezado +"             " +salto;
                        encabezado=encabezado +"             " +salto;

                        // The whole ticket is sent in one printText call, and the connection is
                        // closed before success is reported.
                        printer.printText(encabezado,ReporteVentas.this);

                        printer.disconnect();

                        return "ok";}

                    else {
                        return "error_ei";
                    }
                } else {
                    return "error_ba";
                }
            } catch (Exception e) {
                // Disconnecting here releases the printer connection when a failure happens midway
                // through printing.
                printer.disconnect();
                return "error_ef";
            }

        }

        /**
         * Runs on the UI thread from onPostExecute: closes the progress dialog, logs the code and
         * shows the matching toast.
         */
        protected void showPrintResult(String result) {
            progressDialog.dismiss();
            Log.e("onPostExecute=", "" + result);
            showResultToast(result);

        }
        /**
         * The non-cancelable dialog blocks input until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.setTitle("         Imprimiendo");
            progressDialog.setMessage("Enviando datos a Impresora....");
            progressDialog.setIcon(R.mipmap.imprimir);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(String result) {
            showPrintResult(result);
        }

    }



    /**
     * Converts ventas into a JSON array and POSTs it to the configured web service, returning a
     * text message (server reply or numbered error) that is shown in an alert.
     */
    class SendSalesTask extends AsyncTask<String, Integer, String> {

        String tipo;
        String fecha;
        String descripcion;
        String nombreSorteo;

        ProgressDialog progressDialog = new ProgressDialog(ReporteVentas.this);

        /**
         * Parameters are the type id, the dd-MM-yyyy date and the draw name; on an empty list it
         * returns a message without touching the network.
         */
        protected String doInBackground(String... params) {

            String salidadb="";

            tipo=params[0];
            nombreSorteo=params[2];
            // Reverses the three hyphen-separated parts, turning dd-MM-yyyy into yyyy-MM-dd; the
            // text must contain at least two hyphens or indexing fails.
            String[] fechaformateada=params[1].split("-");
            fecha=fechaformateada[2]+"-"+fechaformateada[1]+"-"+fechaformateada[0];
            descripcion=params[2];

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone permission, which the app never requests, this throws.
            try {
                telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // The device's Settings.Secure ANDROID_ID is what gets sent under the "imei" key.
            String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
            LotteryDbHelper.getInstance(getApplicationContext());

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            JSONArray resultado = new JSONArray();

            if (!ventas.isEmpty()) {
                for(AltTextRecord venta: ventas){
                    try {
                        // Each object carries the reordered date, the device id, the type id, the
                        // draw name, the amount and only the first number; the second and third
                        // numbers are not sent.
                        JSONObject jsontmp = new JSONObject();

                        jsontmp.put("fecha",fecha);
                        jsontmp.put("imei", androidId);
                        jsontmp.put("tipo", tipo);
                        jsontmp.put("nombresorteo", nombreSorteo);
                        jsontmp.put("monto", venta.getAmount());
                        jsontmp.put("numero", venta.getNumber());

                        resultado.put(jsontmp);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSONException drops just that record and appends an error tagged 01;
                        // the remaining records are still sent.
                        salidadb=salidadb+"Error en el envio de datos! \n Intente nuevamente 01 "+ e.getMessage();

                    }
                }
                try {
                    String cadenajson = resultado.toString();

                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), cadenajson);
                    Request.Builder requestBuilder = new Request.Builder();

                    // The URL is the configured "webservices" value followed directly by the fixed
                    // path, so a trailing slash in the configured value produces a doubled slash.
                    requestBuilder.url(LotteryDbHelper.getInstance(getApplicationContext()).queryFirstString("Select parametros from configuracion where descripcion='webservices'")+"/tiempos/envio_numeros_rapido.php");
                    requestBuilder.addHeader("content-type", "application/x-www-form-urlencoded");
                    requestBuilder.post(requestBody);
                    Response respuesta = null;
                    try {
                        // execute() blocks until the response arrives, which is acceptable here on
                        // the background thread; a network IOException returns the message tagged
                        // 02 at once.
                        respuesta = clientBuilder.build().newCall(requestBuilder.build()).execute();
                    } catch (IOException e) {
                        salidadb=salidadb+"Error en el envio de datos! \n Intente nuevamente 02 "+ e.getMessage();
                        return salidadb;
                    }
                    try {
                        // A status from 200 to 299 appends the response body to any earlier 01
                        // messages; any other status replaces them with code, " error " and
                        // reason, such as "500 error Internal Server Error".
                        if(String.valueOf(respuesta.code()).startsWith("2")){
                            salidadb=salidadb+respuesta.body().string();}
                        else {
                            salidadb = String.valueOf(respuesta.code()) + " error " + String.valueOf(respuesta.message());
                            respuesta.close();
                        }
                        } catch (Exception ex) {
                        // A failure while reading the response body returns only that exception's
                        // message.
                        return ex.getMessage();
                        }
                    return salidadb;
                } catch (Throwable throwable) {
                    // Anything else thrown while building or sending the request, such as an
                    // invalid configured URL, returns the message tagged 03.
                    salidadb=salidadb+"Error en el envio de datos! \n Intente nuevamente 03 "+ throwable.getMessage();
                    return salidadb;

                }
            }
            else{
                salidadb=salidadb+"No hay lineas para procesar";
                return salidadb;
            }

        }


        /**
         * Runs on the UI thread: closes the progress dialog and shows the returned text, server
         * reply or error alike, in an alert whose OK button only closes it.
         */
        protected void showResponse(String result) {
            progressDialog.dismiss();
            Log.e("onPostExecute=","" + result);

            new AlertDialog.Builder(ReporteVentas.this)
                    .setMessage(result)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {



                        }
                    })
                    .show();

        }
        @Override
        protected void onPreExecute() {

            // Same blocking, non-cancelable progress pattern as the print task, dismissed in
            // showResponse.
            progressDialog.setTitle("         Enviando Datos al Servidor");
            progressDialog.setMessage("Favor Espere....");
            progressDialog.setIcon(R.mipmap.webservices);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(String result) {
            showResponse(result);
        }

    }


}
