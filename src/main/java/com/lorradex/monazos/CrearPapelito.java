/*
 * Builds and sells a lottery ticket made of three-number bets. The user picks a draw type and a
 * date, then enters an amount and numbers. Each bet is merged into listaFacturas, which the
 * recycler adapter displays and from which every total is recomputed. Printing or saving first
 * runs TimeValidationTask against the draw's block time; it then starts PrintTicketTask or
 * InsertTicketTask, and both write a header and detail rows to the local database under id max+1.
 * Selecting a draw starts SendNumbersTask, which posts that draw's sold totals to a web service.
 * Menu actions copy, annul or scan tickets by restarting this same activity with extras.
 */
package com.lorradex.monazos;

import app.lottery.AltTextRecord;
import app.lottery.BetDetail;
import app.lottery.LotteryDbHelper;
import app.lottery.SorteoHeader;
import app.printer.BluetoothPrinter;
import app.ui.recycler.NumbersAdapter;
import app.util.FileCrypto;
import app.util.MessageHelper;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONArray;

public class CrearPapelito
        extends AppCompatActivity
{
    /**
     * Text of the last SendNumbersTask result, shown by the Estado menu entry; it stays null until
     * a send has finished.
     */
    String connectionStatus;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Holds a NumbersAdapter over the same listaFacturas object, so addNumeros only has to change
     * the list and call notifyDataSetChanged.
     */
    private RecyclerView.Adapter ticketAdapter;

    /**
     * Request code that showDialog passes to onCreateDialog to build the date picker.
     */
    private static final int DATE_DIALOG_ID = 1111;


    EditText txtNumero;
    EditText txtNumeroDos;
    EditText txtNumeroTres;
    EditText txtMonto;

    TextView lblTotalApagar;
    EditText txtFecha;
    EditText txtCliente;

    /**
     * Mirrors swchMismoMonto; when true, addNumeros keeps the amount field after each bet so the
     * same amount can be repeated on the next numbers.
     */
    boolean MismoMonto=false;
    Button btnAgregaNums;
    Switch  swchMismoMonto;
    FloatingActionButton btnImprimir;
    Spinner  spnrTiposSorteo;
    ImageButton btnCambioFecha;

    RecyclerView rvNumeros;

    /**
     * One printer object reused by PrintTicketTask for finding, connecting, printing and
     * disconnecting.
     */
    BluetoothPrinter printer =new BluetoothPrinter();

    /**
     * Captured in onCreateOptionsMenu; item 0 is the status icon that the draw listener and
     * SendNumbersTask swap.
     */
    private Menu optionMenu;
    /**
     * Becomes si only through the negativos extra, which then lets txtMonto accept a sign.
     */
    String Negativos="no";
    /**
     * Set to si when the activity opens with extras and back to no on every draw selection.
     */
    String agoto="no";

    DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
    /**
     * Groups thousands with a comma whatever the device locale, so 1500 shows as 1,500 on screen.
     */
    DecimalFormat df = new DecimalFormat("###,###",decimalFormatSymbols);

    MessageHelper messageHelper =new MessageHelper();
    /**
     * Message of the last exception caught while printing; the error toasts of showPrintResult and
     * showInsertResult display it.
     */
    String errores="";
    /**
     * Sum of all bet amounts, recomputed from listaFacturas whenever the list changes and again
     * when a header is saved.
     */
    int total=0;
    /**
     * Taken once at creation; it supplies today's date for txtFecha and the initial date of the
     * picker, and is not moved when another date is chosen.
     */
    Calendar cal = Calendar.getInstance();
    /**
     * The ticket being built: one BetDetail per combination of three numbers, where rowId carries
     * the third number.
     */
    List<BetDetail> listaFacturas = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // parseActivityResult returns null for results that IntentIntegrator did not start, so
        // those results are ignored here.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null) {
            if (intent!=null) {

                // The scanner places the decoded text in the SCAN_RESULT extra, which is then read
                // line by line.
                String scanContent = intent.getStringExtra("SCAN_RESULT");
                List<String> listaNumeros=new ArrayList<String>();
                try {
                    BufferedReader reader = new BufferedReader(new StringReader(scanContent));
                    String line;
                    Integer lineas=0;
                    String mSorteo="";
                    String mCliente="";
                    while ((line = reader.readLine()) != null)
                    {
                        if ( lineas==0){
                            mCliente=line;
                        }
                        else if ( lineas==1){
                            mSorteo=line;
                        }
                        else {
                            // Each piece is parsed only to validate the line. For example,
                            // 500X12-34-56 gives amount 500 and numbers 12, 34 and 56. A missing
                            // part or a non-digit throws; its message is toasted and that line is
                            // dropped while the remaining lines continue.
                            try {

                                String mMonto=line.split("X")[0];
                                String mNumero=line.split("X")[1].split("-")[0];
                                String mNumeroDos = line.split("X")[1].split("-")[1];
                                Integer intMonto=Integer.parseInt(mMonto);
                                Integer intNumero=Integer.parseInt(mNumero);
                                Integer intNumeroDos=Integer.parseInt(mNumeroDos);
                                Integer intNumeroTres=Integer.parseInt(line.split("X")[1].split("-")[2]);
                                // Only the exact text 0 is excluded; a line whose amount reads 00
                                // still passes because its string differs.
                                if (!mMonto.equals("0")) {
                                    listaNumeros.add(line);
                                }

                            } catch (Exception ex) {

                                Toast.makeText(this,ex.getMessage(), Toast.LENGTH_LONG).show();
                            }                        }
                        lineas++;
                    }
                    reader.close();

                    // The ticket is rebuilt by a fresh CrearPapelito rather than in place, so
                    // scanned and copied tickets both go through the same parsing in onCreate.
                    Intent irAprincipal = new Intent(this, CrearPapelito.class);
                    irAprincipal.putStringArrayListExtra("numeros",(ArrayList<String>) listaNumeros);
                    irAprincipal.putExtra("cliente",mCliente);
                    irAprincipal.putExtra("sorteo",mSorteo);


                    startActivity(irAprincipal);

                } catch (IOException e) {
                    // On a read failure nothing is started and the current ticket is left
                    // untouched.
                    System.out.println("error: " + e.getMessage());
                    return;
                }
            }

        }
    }

    /**
     * Returns the telephony device id. When the platform gives null or throws, for example without
     * the phone permission, it returns a fixed 15-character string instead, so the license
     * comparison always receives a non-null value.
     */
    public String getDeviceImei() {
        String deviceUniqueIdentifier = null;
        try {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            deviceUniqueIdentifier = tm.getDeviceId();
            if (null == deviceUniqueIdentifier) {
                deviceUniqueIdentifier = "123456789012345";
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            deviceUniqueIdentifier = "123456789012345";
        }
        return deviceUniqueIdentifier;
    }

    /**
     * Wires the views and starts license validation. It fills txtCliente and txtFecha from
     * configuration and today's date, rebuilds a ticket from extras when present, fills the draw
     * spinner and attaches the input listeners. The spinner adapter is set before its listener,
     * and the selection event that follows layout starts SendNumbersTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crear_papelito);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Adjust-pan keeps the focused number field visible above the keyboard without resizing
        // the list.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );

        btnAgregaNums = (Button) findViewById(R.id.boton_agreganums);

        txtNumero=(EditText) findViewById(R.id.txtnumero);
        txtNumeroDos=(EditText) findViewById(R.id.txtnumerodos);
        txtNumeroTres=(EditText) findViewById(R.id.txtnumerotres);

        txtMonto=(EditText) findViewById(R.id.txtmonto);
        swchMismoMonto=(Switch) findViewById(R.id.swch_mismomonto);
        spnrTiposSorteo=(Spinner) findViewById(R.id.spnrtiposorteo);
        btnImprimir=(FloatingActionButton) findViewById(R.id.btnimprimir);

        txtCliente=(EditText) findViewById(R.id.txtcliente);
        lblTotalApagar=(TextView) findViewById(R.id.lbltotalapagar);

        txtFecha=(EditText) findViewById(R.id.txtfecha);
        btnCambioFecha=(ImageButton) findViewById(R.id.btncambiofecha);

        rvNumeros =(RecyclerView) findViewById(R.id.RV_artis);

        // Runs in the background; a failed check later shows a dialog whose only button closes the
        // app.
        LicenseValidationTask licenseValidationTask = new LicenseValidationTask();
        licenseValidationTask.execute("","","");


        // The date changes only through the calendar button and is never typed.
        txtFecha.setEnabled(false);
        layoutManager = new LinearLayoutManager(this);
        rvNumeros.setLayoutManager(layoutManager);
        // total is passed by value, so the adapter's copy does not follow later changes to this
        // field. The adapter also receives the label, the spinner and the date field directly.
        ticketAdapter = new NumbersAdapter(this, listaFacturas, lblTotalApagar, total, spnrTiposSorteo,txtFecha);

        rvNumeros.setAdapter(ticketAdapter);

        final LotteryDbHelper mdbconfig= LotteryDbHelper.getInstance(getApplicationContext());


        mdbconfig.queryFirstString(
                "Select "+
                        "  ifnull(parametros,'si') "+
                        " from configuracion where descripcion='usa_impre'").equals("si");



        String cliente ="";
        // Default client name from the configuration key nom_cliente; a cliente extra below can
        // replace it.
        cliente = mdbconfig.queryFirstString(
                "Select "+
                        "  ifnull(parametros,'') "+
                        " from configuracion where descripcion='nom_cliente'");
        // txtFecha holds dd-MM-yyyy; queries, headers and the web service all split this text on -
        // and reorder its parts.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        String formattedDate = format.format(cal.getTime());
        txtCliente.setText(cliente);
        txtFecha.setText(formattedDate);



        // Extras come from this activity restarting itself after a scan or a copy; a plain launch
        // has none.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            agoto="si";

            List<String> items = new ArrayList<String>();

            if (bundle.getStringArrayList("numeros") != null) {
                items = bundle.getStringArrayList("numeros");
            }

            if (bundle.getString("cliente")!=null){
                txtCliente.setText(bundle.getString("cliente"));
            }


            if (bundle.getString("negativos")!=null){
                Negativos = bundle.getString("negativos");
                if (Negativos.equals("si")){
                    txtMonto.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
            }

            // cada linea viene como montoXnumero-numerodos-numerotres
            if (items != null) {
                for (String item : items) {
                    // Uses the same layout as scanned lines. Lines reaching here were either
                    // checked by onActivityResult or built from stored detail rows by the copy
                    // action.
                    String mMonto = item.split("X")[0];
                    String mNumero = item.split("X")[1].split("-")[0];
                    String mNumeroDos = item.split("X")[1].split("-")[1];
                    String mNumeroTres = item.split("X")[1].split("-")[2];
                    BetDetail betDetail = new BetDetail();
                    betDetail.setMonto(Integer.parseInt(mMonto));
                    betDetail.setNumero(Integer.parseInt(mNumero));
                    betDetail.setNumeroDos(Integer.parseInt(mNumeroDos));
                    // The third number is stored in rowId; addNumeros and GuardarDetalle read it
                    // back from there.
                    betDetail.setRowId(Integer.parseInt(mNumeroTres));
                    listaFacturas.add(betDetail);
                }
            }
            // The total is rebuilt here because these bets bypass addNumeros. For example, bets of
            // 500 and 1000 show Total a Pagar: ₡1,500.
            int mMontoTotal=0;
            if (listaFacturas !=null){
                mMontoTotal=0;
                for (BetDetail bet : listaFacturas) {
                    mMontoTotal=mMontoTotal+bet.getMonto();
                }

                total=mMontoTotal;
                lblTotalApagar.setText("Total a Pagar: ₡" + df.format(total));
            }

            // This default draw is used unless the sorteo extra contains a dash, which the
            // id-description form requires.
            String mSorteo= "1-Nacional";
            if (bundle.getString("sorteo")!=null) {
                if (bundle.getString("sorteo").contains("-")) {
                    mSorteo = bundle.getString("sorteo");
                }
            }


            if (mSorteo!=null) {
                // The id before the dash, for example 1 from 1-Nacional, keeps that draw in first
                // place while the query lists every other type after it.
                String mId = mSorteo.split("-")[0];

                LotteryDbHelper mdb = LotteryDbHelper.getInstance(getApplicationContext());

                String mQuery = "select id,descripcion from tipossorteo where id<>" + mId;

                Cursor cursor = mdb.rawQuery(mQuery);

                List<String> labels = new ArrayList<String>();
                // The incoming draw is placed at position 0, so it becomes the initial selection.
                labels.add(mSorteo);
                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        labels.add(cursor.getInt(0) + "-" + cursor.getString(1));
                    } while (cursor.moveToNext());
                    cursor.close();
                }


                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnrTiposSorteo.setAdapter(dataAdapter);
            } else
            {
                LotteryDbHelper mdb = LotteryDbHelper.getInstance(getApplicationContext());
                // Lists first the draw type of the highest-id header, which is the last ticket
                // saved, and then the remaining types, so a new ticket defaults to the most recent
                // draw.
                String mQuery = "select id,descripcion from tipossorteo where id in (select tiposorteo from ventatiemposenc  order by id desc limit 1)";
                Cursor cursor = mdb.rawQuery(mQuery);
                List<String> labels = new ArrayList<String>();
                if (cursor.moveToFirst()) {
                    do {
                        labels.add( cursor.getInt(0) +  "-"+cursor.getString(1));
                    } while (cursor.moveToNext());

                    cursor.close();
                }

                mdb = LotteryDbHelper.getInstance(getApplicationContext());
                mQuery = "select id,descripcion from tipossorteo where id not in (select tiposorteo from ventatiemposenc  order by id desc limit 1) ";
                cursor = mdb.rawQuery(mQuery);

                if (cursor.moveToFirst()) {
                    do {
                        labels.add(  cursor.getInt(0) + "-"+cursor.getString(1));
                    } while (cursor.moveToNext());

                    cursor.close();
                }
                // Creating adapter for spinner
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnrTiposSorteo.setAdapter(dataAdapter);


            }
        }
        else
        {
            // Same ordering for a plain launch: the draw of the last ticket sold comes first,
            // followed by the others.
            LotteryDbHelper mdb = LotteryDbHelper.getInstance(getApplicationContext());
            String mQuery = "select id,descripcion from tipossorteo where id in (select tiposorteo from ventatiemposenc  order by id desc limit 1)";
            Cursor cursor = mdb.rawQuery(mQuery);
            List<String> labels = new ArrayList<String>();
            if (cursor.moveToFirst()) {
                do {
                    labels.add( cursor.getInt(0) +  "-"+cursor.getString(1));
                } while (cursor.moveToNext());

                cursor.close();
            }

            mdb = LotteryDbHelper.getInstance(getApplicationContext());
            mQuery = "select id,descripcion from tipossorteo where id not in (select tiposorteo from ventatiemposenc  order by id desc limit 1) ";
            cursor = mdb.rawQuery(mQuery);

            if (cursor.moveToFirst()) {
                do {
                    labels.add( cursor.getInt(0) +  "-"+cursor.getString(1));
                } while (cursor.moveToNext());

                cursor.close();
            }
            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnrTiposSorteo.setAdapter(dataAdapter);
        }

        // Pressing Next on the third number field validates the entry and adds the bet, so entry
        // works from the keyboard alone. Returning true consumes every editor action, so focus
        // never advances on its own.
        txtNumeroTres.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                if (!txtNumero.getText().toString().equals("") &&
                        !txtNumeroDos.getText().toString().equals("") &&
                        !txtNumeroTres.getText().toString().equals("") &&
                        !txtMonto.getText().toString().equals("")) {
                    // The amount must be a multiple of 5 and must not be zero. 12 fails the first
                    // check, 0 passes it but fails the second, and 25 is accepted. parseInt throws
                    // on text that is not an integer.
                    if (Integer.parseInt(txtMonto.getText().toString())%5==0){
                        int intMonto = 0;
                        intMonto=Integer.parseInt(txtMonto.getText().toString());
                        if (intMonto!=0)
                        {
                            if (actionId == EditorInfo.IME_ACTION_NEXT ) {
                                addNumeros(v,txtMonto.getText().toString(), txtNumero.getText().toString(), txtNumeroDos.getText().toString(), txtNumeroTres.getText().toString());

                            }
                        }else
                        {
                            messageHelper.showMessage(v,"Monto invalido,venta mínima ₡5");
                        }

                    }else
                    {
                        messageHelper.showMessage(v,"Monto invalido,solo se permiten multiplos de 5");
                    }
                }
                return true;
            }

        });
        // Next on the second number field applies the same amount rules, then moves focus to the
        // third field without adding anything.
        txtNumeroDos.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                if (!txtNumero.getText().toString().equals("") &&
                        !txtNumeroDos.getText().toString().equals("") &&
                        !txtMonto.getText().toString().equals("")) {
                    if (Integer.parseInt(txtMonto.getText().toString())%5==0){

                        int intMonto = 0;
                        intMonto=Integer.parseInt(txtMonto.getText().toString());
                        if (intMonto!=0)
                        {
                            if (actionId == EditorInfo.IME_ACTION_NEXT ) {
                                txtNumeroTres.requestFocus();
                            }
                        }
                        else
                        {
                            messageHelper.showMessage(v,"Monto invalido,venta mínima ₡5");
                        }

                    }else
                    {
                        messageHelper.showMessage(v,"Monto invalido,solo se permiten multiplos de 5");
                    }
                }
                return true;
            }

        });



        // Opens the picker built in onCreateDialog; dateSetListener writes the chosen date.
        btnCambioFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });

        // A short press checks for a draw, a client and at least one bet. It then starts
        // TimeValidationTask with an empty option, which prints or saves according to the
        // usa_impre setting.
        btnImprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (spnrTiposSorteo.getCount()!=0 && !spnrTiposSorteo.getSelectedItem().toString().equals("")) {
                    if (txtCliente.getText().toString().trim().equals("")) {
                        messageHelper.showMessage(v, "Debe de Ingresar el Nombre del Cliente");
                    } else {
                        if (listaFacturas.size() == 0) {
                            messageHelper.showMessage(v, "Ingrese al Menos un Número");
                        } else {
                            TimeValidationTask timeValidation = new TimeValidationTask();
                            timeValidation.execute("","","");
                        }
                    }
                }else{
                    messageHelper.showMessage(v, "No ha Seleccionado El Tipo de Sorteo");                }
            }
        });


        // Every draw change resends that draw's totals for the date in txtFecha and resets the
        // status icon until SendNumbersTask answers. The three arguments passed are draw id, date
        // and description.
        spnrTiposSorteo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String sorteo = spnrTiposSorteo.getSelectedItem().toString().split("-")[0];
                String fecha = txtFecha.getText().toString();
                agoto="no";
                try {
                    // The menu may not be inflated yet when the first selection event arrives.
                    if (optionMenu!=null)
                    optionMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.estado));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                SendNumbersTask sendNumbersTask =  new SendNumbersTask();
                sendNumbersTask.execute(sorteo,fecha,spnrTiposSorteo.getSelectedItem().toString().split("-")[1]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // A long press passes the option guardar, so TimeValidationTask saves the ticket without
        // printing.
        btnImprimir.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        // pulsacion larga: solo guarda sin imprimir
                        if (spnrTiposSorteo.getCount() != 0 && !spnrTiposSorteo.getSelectedItem().toString().equals("")) {
                            if (txtCliente.getText().toString().trim().equals("")) {
                                messageHelper.showMessage(view, "Debe de Ingresar el Nombre del Cliente");
                            } else {
                                if (listaFacturas.size() == 0) {

                                    messageHelper.showMessage(view, "Ingrese al Menos un Número");
                                } else {
                                    TimeValidationTask timeValidation = new TimeValidationTask();
                                    String dataTypes[] = {"guardar", "", ""};
                                    timeValidation.execute(dataTypes);
                                }

                            }
                        }else{
                            messageHelper.showMessage(view, "No ha Seleccionado El Tipo de Sorteo");
                        }
                        return false;
                    }
                }
        );

        // The switch only updates MismoMonto, which addNumeros reads.
        swchMismoMonto.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                MismoMonto=isChecked?true:false;
            }
        });


        // Applies the same validation as the third-field editor action, triggered by the add
        // button.
        btnAgregaNums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtNumero.getText().toString().equals("") &&
                        !txtNumeroDos.getText().toString().equals("") &&
                        !txtNumeroTres.getText().toString().equals("") &&
                        !txtMonto.getText().toString().equals("") ) {
                    if (Integer.parseInt(txtMonto.getText().toString())%5==0){
                        int intMonto = 0;
                        intMonto=Integer.parseInt(txtMonto.getText().toString());
                        if (intMonto!=0)
                        {
                            addNumeros(v,txtMonto.getText().toString(), txtNumero.getText().toString(), txtNumeroDos.getText().toString(), txtNumeroTres.getText().toString());
                        }
                        else
                        {
                            messageHelper.showMessage(v,"Monto invalido,venta mínima ₡5");
                        }
                    }else
                    {
                        messageHelper.showMessage(v,"Monto invalido,solo se permiten multiplos de 5");
                    }
                }
            }
        });

    }

    /**
     * Merges one bet into listaFacturas, clears the inputs and recomputes the total. The inputs
     * arrive as validated text and are parsed with parseInt, so leading zeros are dropped; for
     * example, 07 becomes 7.
     */
    private void addNumeros(View v,String monto, String numero,String numerodos,String numerotres) {

        final LotteryDbHelper mdb = LotteryDbHelper.getInstance(getApplicationContext());

        // Sums the amounts already sold on valid (V) tickets for this first number, draw id and
        // date. strftime turns the stored date into dd-mm-YYYY so it can equal txtFecha, and
        // ifnull yields 0 when no rows match.
        String mQuery = "Select "+
                " ifnull(sum(det.monto),0) "+
                "from "+
                " ventatiemposenc enc, "+
                " ventatiemposdet det, "+
                " tipossorteo tipo "+
                "where "+
                " estado='V' "+
                " and "+
                " enc.id=det.id "+
                " and "+
                " enc.tiposorteo=tipo.id "+
                " and "+
                " det.numero="+ numero+
                "   and "+
                " tipo.id="+spnrTiposSorteo.getSelectedItem().toString().split("-")[0]+
                " and "+
                " strftime('%d-%m-%Y',enc.fechadesorteo)='"+txtFecha.getText().toString()+"'"+
                "";

        String sumaMontos = mdb.queryFirstString(mQuery);


        // parseDouble reads the numeric text returned by the sum.
        Double montoSumado = Double.parseDouble(sumaMontos);


        // sumarmontos decides what happens when the same three numbers are entered again; a null
        // parametros reads as No Configurado.
        String sumarmontos  = mdb.queryFirstString("Select  "+
                "  ifnull(parametros,'No Configurado') "+
                " from configuracion where descripcion='sumarmontos'");

        {

            int num1 = Integer.parseInt(numero);
            int numdos = Integer.parseInt(numerodos);
            int numtres = Integer.parseInt(numerotres);
            boolean existio = false;

            if (listaFacturas != null) {
                // si la combinacion ya existe se reemplaza o se suma el monto segun la configuracion
                for (BetDetail betDetail : listaFacturas) {
                    // A match needs all three numbers to be equal. With an existing 100 and a new
                    // entry of 50, no gives 50 and si gives 150. Any other setting leaves 100 but
                    // still prevents a new row.
                    if (num1 == betDetail.getNumero() &&
                            numdos == betDetail.getNumeroDos() &&
                            numtres == betDetail.getRowId()) {

                        existio = true;
                        if ( sumarmontos.equals("no")){
                            betDetail.setMonto(Integer.parseInt(monto));
                        }
                        else if ( sumarmontos.equals("si")){
                            betDetail.setMonto(Integer.parseInt(monto)+betDetail.getMonto());
                        }
                    }
                }

                // Only a combination not already on the ticket gets a new entry.
                if (!existio) {
                    BetDetail detail= new BetDetail();


                    detail.setMonto(Integer.parseInt(monto));
                    detail.setNumero(Integer.parseInt(numero));
                    detail.setNumeroDos(Integer.parseInt(numerodos));
                    detail.setRowId(Integer.parseInt(numerotres));

                    listaFacturas.add(detail);

                }
            }
            else
            {
                BetDetail detail= new BetDetail();
                detail.setMonto(Integer.parseInt(monto));
                detail.setNumero(Integer.parseInt(numero));
                detail.setNumeroDos(Integer.parseInt(numerodos));
                detail.setRowId(Integer.parseInt(numerotres));
                listaFacturas.add(detail);


            }

        }

        // With MismoMonto on, the amount stays and focus returns to the first number for the next
        // bet. Otherwise all four fields are cleared and focus goes to the amount.
        if (!MismoMonto) {
            txtMonto.setText("");
            txtNumero.setText("");
            txtNumeroDos.setText("");
            txtNumeroTres.setText("");
        } else {
            txtNumero.setText("");
            txtNumeroDos.setText("");
            txtNumeroTres.setText("");
        }



        if (MismoMonto) {
            txtNumero.requestFocus();
        } else {
            txtMonto.requestFocus();
        }

        // The adapter shares listaFacturas, so notifying it is enough to redraw the rows.
        ticketAdapter.notifyDataSetChanged();
        if (listaFacturas !=null){
            // For example, bets of 100, 250 and 1000 give a total of 1350, shown as Total a Pagar:
            // ₡1,350.
            int sumaTotal=0;
            sumaTotal=0;
            for (BetDetail bet : listaFacturas) {
                sumaTotal=sumaTotal+bet.getMonto();
            }

            total=sumaTotal;
        }

        lblTotalApagar.setText("Total a Pagar: ₡" + df.format(total));
    }



    /**
     * Marks a header with status N. The sums in addNumeros and SendNumbersTask count only status
     * V, so the ticket drops out of both; its detail rows are not touched.
     */
    private void cancelarFactura(String factura){
        String updateQuery = "update ventatiemposenc set estado='N' where id="+factura;

        LotteryDbHelper dbFactura = LotteryDbHelper.getInstance(getApplicationContext());
        dbFactura.executeSql(updateQuery);
    }

    /**
     * Inserts one detail row per bet in listaFacturas under Idfactura. It returns false if any
     * insert failed, but still attempts the remaining rows. A single BetDetail is refilled for
     * each row: rowId becomes the ticket id, and the third number moves from rowId into
     * numeroTres.
     */
    private boolean GuardarDetalle(List<BetDetail> BetDetails, String Idfactura){
        LotteryDbHelper mdb = LotteryDbHelper.getInstance(getApplicationContext());
        Boolean isInsert = true;

        BetDetail detail = new BetDetail();
        detail.setRowId(Integer.parseInt(Idfactura));
        for (BetDetail bet : listaFacturas){

            detail.setNumero(bet.getNumero());
            detail.setNumeroDos(bet.getNumeroDos());
            detail.setNumeroTres(bet.getRowId());
            detail.setMonto(bet.getMonto());

          if (!mdb.insertDetail(detail))
          {
              isInsert = false;
          }

        }
        return isInsert;
    }

    /**
     * Builds the header from the screen: the draw id from the spinner, the client name, status V
     * and a fixed user name. The date is reordered from dd-MM-yyyy to yyyy-MM-dd, and total is
     * recomputed from listaFacturas before it is stored as the amount.
     */
    private Boolean GuardarEncabezado(String Idfactura){
        SorteoHeader sorteoHeader=new SorteoHeader();
        sorteoHeader.setHeaderId(Integer.parseInt(Idfactura));
        sorteoHeader.setSorteoType(Integer.parseInt(spnrTiposSorteo.getSelectedItem().toString().split("-")[0]));
        sorteoHeader.setClientName(txtCliente.getText().toString());
        sorteoHeader.setStatus("V");
        String[] FECHA = txtFecha.getText().toString().split("-");
        sorteoHeader.setDrawDate(FECHA[2]+"-"+FECHA[1]+"-"+FECHA[0]);
        sorteoHeader.setUserName("vendedor01");
        int sumaTotal=0;
        if (listaFacturas !=null){
            for (BetDetail bet : listaFacturas) {
                sumaTotal=sumaTotal+bet.getMonto();
            }

            total=sumaTotal;
        }
        // Uses the freshly summed total, so the header amount always equals the sum of the detail
        // rows being saved.
        sorteoHeader.setAmount(total);

        LotteryDbHelper dbFactura = LotteryDbHelper.getInstance(getApplicationContext());
        Boolean isInsert = dbFactura.insertHeader(sorteoHeader);
        return isInsert;
   }

    // rellena con espacios para alinear las lineas del papelito
    private  String char8 (String linea){
        String mvLinea=linea;
        // Adds spaces for lengths 8, 10 and 11 only. For example, 10 X 1,2,3 has 10 characters and
        // becomes 13, while 5 X 1,2,3, with 9 characters, is returned unchanged.
        if (linea.length()==8) {
            mvLinea = mvLinea + " ";
        }
        if (linea.length()==10) {
            mvLinea = mvLinea + "   ";
        }
        if (linea.length()==11) {
            mvLinea = mvLinea + "    ";
        }
        return mvLinea;
    }

    /**
     * Formats an integer amount string with comma grouping, for example 1500 to 1,500. A
     * non-integer such as 15.5 throws NumberFormatException.
     */
    private  String formatoMonto(String linea){
        DecimalFormat df = new DecimalFormat("###,###",decimalFormatSymbols);
        return df.format(Integer.parseInt(linea));
    }


   /**
    * Builds the date picker for DATE_DIALOG_ID starting from cal; any other id returns null.
    * Managed dialogs are created once per id and then reused, so later openings keep the last
    * chosen date.
    */
   @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                int year = cal.get(Calendar.YEAR);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int month = cal.get(Calendar.MONTH);
                  return new DatePickerDialog(this, dateSetListener, year, month, day);
        }
        return null;


    }




    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Writes the date as dd-MM-yyyy with zero padding. The picker's month is 0-based, hence
        // the +1: day 5 of month index 2 gives 05-03 followed by the year. Selecting the client
        // text afterwards lets the name be typed over.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            int fechames = monthOfYear+1;
            String mAnio;
            String mMes;
            String mDia;
            mAnio=String.valueOf(year);
            if (String.valueOf(fechames).length()==1){
                mMes="0"+ String.valueOf(fechames);
            }else{
                mMes= String.valueOf(fechames);
            }
            if (String.valueOf(dayOfMonth).length()==1){
                mDia="0"+ String.valueOf(dayOfMonth);
            }else{
                mDia= String.valueOf(dayOfMonth);
            }

            String fecha =  mDia+"-"+mMes+"-"+mAnio;
            txtFecha.setText(fecha);
            txtCliente.selectAll();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_crear_papelito, menu);
        // Stored so that the draw listener and SendNumbersTask can swap the status icon at index
        // 0.
        this.optionMenu=menu;
        return true;
    }

    /**
     * Each menu id is tested on its own, and the item is then passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Shows the text stored by SendNumbersTask: either the server reply or the send error.
        if (id == R.id.Estado) {
            AlertDialog.Builder builder1 =
                    new AlertDialog.Builder(CrearPapelito.this);
            builder1.setMessage("Estado de Conexión: \r\n"+this.connectionStatus);
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                        }
                    });

            builder1.create().show();
        }
        // Asks for a ticket id and reopens this activity with that ticket's bets, client and draw,
        // so a past ticket can be sold again as a new one.
        if (id == R.id.R_copiar) {

            LayoutInflater li = LayoutInflater.from(this);
            View promptsView = li.inflate(R.layout.dialogoentradacopiafac, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setView(promptsView);

            final EditText userInput = (EditText) promptsView
                    .findViewById(R.id.editTextDialogUserInput_cn);

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {

                                    String factura = userInput.getText().toString().trim();
                                    if (!factura.equals("")) {
                                        try {
                                            // el numero de factura debe ser numerico
                                            Integer.parseInt(factura);

                                            List<String> listaNumeros = new ArrayList<String>();


                                            // The SQL joins the three numbers with dashes. Amount
                                            // 500 and numbers 12, 34 and 56 come back as 500 and
                                            // 12-34-56, which join into 500X12-34-56, the layout
                                            // onCreate expects.
                                            String mQuery = "Select monto,numero||'-'||numero_dos||'-'||numero_tres from ventatiemposdet where id=" + factura;
                                            LotteryDbHelper mDb = LotteryDbHelper.getInstance(CrearPapelito.this);

                                            Cursor cursor = mDb.rawQuery(mQuery);


                                            String mQueryCliete = "Select cliente from ventatiemposenc where id=" + factura;
                                            String cliente = mDb.queryFirstString(mQueryCliete);

                                            String mQuerySorteo = "Select  tipo.id||'-'||tipo.descripcion from ventatiemposenc enc,tipossorteo tipo where  enc.tiposorteo=tipo.id and enc.id=" + factura;
                                            String sorteo = mDb.queryFirstString(mQuerySorteo);

                                            // A ticket with no detail rows is treated as missing.
                                            if (cursor.moveToFirst()) {
                                                do {
                                                    String mMonto = cursor.getString(0);
                                                    String mNumero = cursor.getString(1);
                                                    listaNumeros.add(mMonto + "X" + mNumero);

                                                } while (cursor.moveToNext());

                                                Intent irAprincipal = new Intent(CrearPapelito.this, CrearPapelito.class);
                                                irAprincipal.putStringArrayListExtra("numeros", (ArrayList<String>) listaNumeros);
                                                irAprincipal.putExtra("cliente",cliente);
                                                irAprincipal.putExtra("sorteo",sorteo);
                                                startActivity(irAprincipal);
                                            } else {
                                                Toast toast =
                                                        Toast.makeText(getApplicationContext(),
                                                                "La Factura No Existe", Toast.LENGTH_LONG);
                                                toast.show();

                                            }
                                            cursor.close();




                                        } catch (Exception e) {
                                            // A non-numeric id or any query failure ends up here,
                                            // with the exception message appended.
                                            Toast toast =
                                                    Toast.makeText(getApplicationContext(),
                                                            "La Factura No Existe: " + e.getMessage(), Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    } else {
                                        Toast toast =
                                                Toast.makeText(getApplicationContext(),
                                                        "Debe de Indicar un Número de Factura", Toast.LENGTH_LONG);
                                        toast.show();
                                    }

                                }
                            })
                    .setNegativeButton("Cancelar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });


            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

        }
        // Asks for a ticket id, shows that ticket's amount and client and, on SI, sets its status
        // to N through cancelarFactura. A ticket counts as existing only if it has detail rows.
        if (id == R.id.R_anular) {

            LayoutInflater li = LayoutInflater.from(this);
            View promptsView = li.inflate(R.layout.dialogoentradacopiafac, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setView(promptsView);

            final EditText userInput = (EditText) promptsView
                    .findViewById(R.id.editTextDialogUserInput_cn);

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,final int id) {

                                    final String factura = userInput.getText().toString().trim();
                                    if (!factura.equals("")) {
                                        try {
                                            // el numero de factura debe ser numerico
                                            Integer.parseInt(factura);


                                            String mQuery = "Select monto,numero from ventatiemposdet where id=" + factura;
                                            LotteryDbHelper mDb = LotteryDbHelper.getInstance(getApplicationContext());

                                            Cursor cursor = mDb.rawQuery(mQuery);

                                            String mQueryMonto = "Select monto from ventatiemposenc where id=" + factura;
                                            final String mMonto = mDb.queryFirstString(mQueryMonto);


                                            String mQueryCliente = "Select cliente from ventatiemposenc where id=" + factura;
                                            final String mCliente = mDb.queryFirstString(mQueryCliente);

                                            String mQuerySorteo = "Select  tipo.id||'-'||tipo.descripcion from ventatiemposenc enc,tipossorteo tipo where  enc.tiposorteo=tipo.id and enc.id=" + factura;
                                            final String mSorteo = mDb.queryFirstString(mQuerySorteo);

                                            if (cursor.moveToFirst()) {

                                                AlertDialog.Builder builder1 =
                                                        new AlertDialog.Builder(CrearPapelito.this);
                                                // The amount and client shown come from the header
                                                // row read above.
                                                builder1.setMessage("Está Segura que desea anular la factura " + factura + " por un monto de " + mMonto + " del cliente " + mCliente + "?");
                                                builder1.setCancelable(false);
                                                builder1.setPositiveButton(
                                                        "SI",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {

                                                                Toast toastAnulando =
                                                                        Toast.makeText(getApplicationContext(),
                                                                                "Anulando la factura :" + factura, Toast.LENGTH_LONG);
                                                                toastAnulando.show();

                                                                cancelarFactura(factura);

                                                                Toast toastAnulada =
                                                                        Toast.makeText(getApplicationContext(),
                                                                                "Factura Anulada", Toast.LENGTH_LONG);
                                                                toastAnulada.show();

                                                            }
                                                        });
                                                builder1.setNegativeButton(
                                                        "NO",
                                                        null);

                                                builder1.create().show();


                                            } else {
                                                Toast toast =
                                                        Toast.makeText(getApplicationContext(),
                                                                "La Factura No Existe", Toast.LENGTH_LONG);
                                                toast.show();

                                            }
                                            cursor.close();

                                        } catch (Exception e) {
                                            Toast toast =
                                                    Toast.makeText(getApplicationContext(),
                                                            "La Factura No Existe: " + e.getMessage(), Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    } else {
                                        Toast toast =
                                                Toast.makeText(getApplicationContext(),
                                                        "Debe de Indicar un Número de Factura", Toast.LENGTH_LONG);
                                        toast.show();
                                    }

                                }
                            })
                    .setNegativeButton("Cancelar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });


            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

        }
        // The scan result comes back through onActivityResult.
        if (id == R.id.R_escanear) {
            new IntentIntegrator(this).initiateScan();
        }
        if (id == R.id.R_Ganadores) {
            // The remaining entries open other screens without passing any data.
            Intent irAreportes = new Intent(this, ReporteGanadores.class);
            startActivity(irAreportes);

        }

        if (id == R.id.R_Ventas) {
            Intent irAreportes = new Intent(this, ReporteVentas.class);
            startActivity(irAreportes);
        }

        if (id == R.id.R_Facturas) {
            Intent irAreportes = new Intent(this, ReporteFacturas.class);
            startActivity(irAreportes);
        }

        if (id == R.id.R_Config) {
            Intent irAreportes = new Intent(this, ConfigActivity.class);
            startActivity(irAreportes);
        }

        if (id == R.id.R_Sorteos) {
            Intent irAreportes = new Intent(this, TiposSorteos.class);
            startActivity(irAreportes);
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a PrintTicketTask result code to a toast. ok restarts this activity with CLEAR_TOP and
     * NEW_TASK, which leaves an empty form. error_db, error_ei, error_ba and error_ef keep the
     * current ticket on screen so it can be retried.
     */
    private void showPrintResult(String  printResult)
    {
        if (printResult.equals("ok")) {


            Toast toast = Toast.makeText(getApplicationContext(),
                    "Impresion Realizada Exitosamente.", Toast.LENGTH_LONG);

            toast.show();
            Intent irAprincipal = new Intent(this, CrearPapelito.class);
            irAprincipal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(irAprincipal);
        }
        if (printResult.equals("error_db")) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Error al Insertar en Base de Datos.", Toast.LENGTH_LONG);
            toast.show();
        }
        if (printResult.equals("error_ei")) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "No se Encuentra la Impresora.", Toast.LENGTH_LONG);
            toast.show();
        }
        if (printResult.equals("error_ba")) {
            Toast toast =
                    Toast.makeText(getApplicationContext(),
                            "Debe de Encender el Bluetooth y/o configurar una Impresora Disponible", Toast.LENGTH_LONG);
            toast.show();
        }
        if (printResult.equals("error_ef")) {

            Toast toastError =
                    Toast.makeText(getApplicationContext(),
                            "Error en Facturacion.", Toast.LENGTH_LONG);
            toastError.show();
            Toast toastErrores =
                    Toast.makeText(getApplicationContext(),
                            errores, Toast.LENGTH_LONG);
            toastErrores.show();
        }
    }

    /**
     * Shows a non-cancelable dialog for the InsertTicketTask result. The Listo button restarts
     * this activity with an empty form in every case, and the error cases also toast errores.
     */
    private void showInsertResult(String insertResult)
    {
        if (insertResult.equals("ok")){

            AlertDialog.Builder builder1 =
                    new AlertDialog.Builder(this);
            builder1.setMessage("La Factura fue Ingresada al Sistema.");
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "Listo",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent irAprincipal = new Intent(CrearPapelito.this, CrearPapelito.class);
                            irAprincipal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(irAprincipal);
                        }
                    });

            builder1.create().show();

        }
        if (insertResult.equals("error_db")){

            AlertDialog.Builder builder1 =
                    new AlertDialog.Builder(this);
            builder1.setMessage("Hubo un Error al Insertar en la Base de datos.");
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "Listo",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent irAprincipal = new Intent(CrearPapelito.this, CrearPapelito.class);
                            irAprincipal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(irAprincipal);
                        }
                    });

            builder1.create().show();

            Toast toast = Toast.makeText(getApplicationContext(),
                            errores, Toast.LENGTH_LONG);
            toast.show();


        }
        if (insertResult.equals("error_ef")){

            AlertDialog.Builder builder1 =
                    new AlertDialog.Builder(this);
            builder1.setMessage("Hubo un Error al facturar.");
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "Listo",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent irAprincipal = new Intent(CrearPapelito.this, CrearPapelito.class);
                            irAprincipal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(irAprincipal);
                        }
                    });

            builder1.create().show();

            Toast toast = Toast.makeText(getApplicationContext(),
                    errores, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Decides whether a sale is still allowed. It compares the current time with the selected
     * draw's block time on the ticket date and, if the current time is earlier, starts printing or
     * saving. Its first argument, option, is guardar for save-only.
     */
    class TimeValidationTask extends AsyncTask<String, Void, String> {

        /**
         * The dialog cannot be cancelled and stays up until onPostExecute, which blocks further
         * taps during the check.
         */
        ProgressDialog progressDialog = new ProgressDialog(CrearPapelito.this);
        String option="";

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle("Validando Hora");
            progressDialog.setMessage("Favor Espere....");

            progressDialog.setIcon(R.mipmap.webservices);

            progressDialog.setIndeterminate(false);

            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is kept. The error_ws result makes onPostExecute read the
            // device clock.
            option=params[0];
           return "error_ws";
        }

        @Override
        protected void onPostExecute(String result) {

            String fechaHoraServidor="";

            progressDialog.dismiss();

            // se compara la hora actual contra la hora de bloqueo del sorteo
            if (result.equals("error_ws")) {
                // The empty strings become fecha, sorteo and oficina in PrintTicketTask, or
                // factura, fecha and sorteo in InsertTicketTask.
                String dataTypes[] = {"", "", ""};

                // The time is formatted to the minute and parsed back; the seconds of each
                // calendar below stay as getInstance set them.
                String localTime = new SimpleDateFormat("yyyy-MM-dd+HH:mm", Locale.US).format(Calendar.getInstance().getTime());
                String hora = localTime.split("\\+")[1];
                String fecha = localTime.split("\\+")[0];
                String[] hh_mm = hora.split(":");

                String[] yyyy_mm_dd = fecha.split("-");
                int horafinal;
                int minutosfinal;
                int anofinal;
                int mesfinal;
                int diafinal;

                Calendar calendario = Calendar.getInstance();

                anofinal = Integer.parseInt(yyyy_mm_dd[0]);
                mesfinal = Integer.parseInt(yyyy_mm_dd[1]);
                diafinal = Integer.parseInt(yyyy_mm_dd[2]);
                horafinal = Integer.parseInt(hh_mm[0]);
                minutosfinal = Integer.parseInt(hh_mm[1]);

                calendario.set(Calendar.YEAR, anofinal);
                calendario.set(Calendar.MONTH, mesfinal - 1);
                calendario.set(Calendar.DATE, diafinal);
                calendario.set(Calendar.HOUR_OF_DAY, horafinal);
                calendario.set(Calendar.MINUTE, minutosfinal);

                String sorteo = spnrTiposSorteo.getSelectedItem().toString().split("-")[0];

                String fechadesorteo = txtFecha.getText().toString();

                String[] FECHA = fechadesorteo.split("-");

                LotteryDbHelper sqlite = LotteryDbHelper.getInstance(CrearPapelito.this);

                // Produces year-month-day+HH:mm from the ticket date and the draw's hora_bloqueo,
                // using 23:59 when none is set. For example, a block time of 12:55 gives the date
                // followed by +12:55. The date parts are spliced in as bare values, and parseInt
                // below reads them whether or not they are zero-padded.
                String sqlsorteo = "select " +
                        FECHA[2] + "||'-'||" +
                        FECHA[1] + "||'-'||" +
                        FECHA[0] + "||'+'||" +
                        "ifnull(hora_bloqueo,'23:59') " +
                        " from " +
                        "tipossorteo " +
                        "where id=" + sorteo;

                fechadesorteo = sqlite.queryFirstString(sqlsorteo);
                hora = fechadesorteo.split("\\+")[1];
                fecha = fechadesorteo.split("\\+")[0];
                hh_mm = hora.split(":");
                yyyy_mm_dd = fecha.split("-");
                anofinal = Integer.parseInt(yyyy_mm_dd[0]);
                mesfinal = Integer.parseInt(yyyy_mm_dd[1]);
                diafinal = Integer.parseInt(yyyy_mm_dd[2]);
                horafinal = Integer.parseInt(hh_mm[0]);
                minutosfinal = Integer.parseInt(hh_mm[1]);

                Calendar calendarioSorteo = Calendar.getInstance();
                calendarioSorteo.set(Calendar.YEAR, anofinal);
                calendarioSorteo.set(Calendar.MONTH, mesfinal - 1);
                calendarioSorteo.set(Calendar.DATE, diafinal);
                calendarioSorteo.set(Calendar.HOUR_OF_DAY, horafinal);
                calendarioSorteo.set(Calendar.MINUTE, minutosfinal);

                // The sale goes ahead only while the current moment is before the block moment;
                // otherwise a red toast refuses it.
                if (calendario.before(calendarioSorteo)) {
                    if (option.equals("guardar")) {
                        InsertTicketTask insertTicketTask = new InsertTicketTask();
                        insertTicketTask.execute(dataTypes);
                    } else {
                        // si, which is also the value when parametros is null, prints the ticket;
                        // any other value saves it without printing.
                        String usar_impre = "";
                        usar_impre = sqlite.queryFirstString(
                                "Select " +
                                        "  ifnull(parametros,'si') " +
                                        " from configuracion where descripcion='usa_impre'");
                        if (usar_impre.equals("si")) {
                            PrintTicketTask printTicketTask = new PrintTicketTask();
                            printTicketTask.execute(dataTypes);
                        } else {
                            InsertTicketTask insertTicketTask = new InsertTicketTask();
                            insertTicketTask.execute(dataTypes);
                        }

                    }
                } else {

                    Toast toast = Toast.makeText(CrearPapelito.this, "No se permiten ventas para esta fecha y hora exacta", Toast.LENGTH_LONG);
                    // The default toast view is recoloured to white text on red so the refusal
                    // stands out.
                    TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                    v.setTextColor(Color.WHITE);
                    View view = toast.getView();
                    view.setBackgroundColor(Color.RED);
                    toast.show();
                }

            }
            else
            {
                // Treats result as a server time in yyyy-MM-dd+HH:mm form, then applies the same
                // block-time check and dispatch as the branch above.
                fechaHoraServidor=result.trim();
                String hora = fechaHoraServidor.split("\\+")[1];
                String fecha = fechaHoraServidor.split("\\+")[0];
                String[] hh_mm = hora.split(":");
                String[] yyyy_mm_dd = fecha.split("-");

                int horafinal;
                int minutosfinal;

                int anofinal;
                int mesfinal;
                int diafinal;

                Calendar calendario;

                anofinal = Integer.parseInt(yyyy_mm_dd[0]);
                mesfinal = Integer.parseInt(yyyy_mm_dd[1]);
                diafinal = Integer.parseInt(yyyy_mm_dd[2]);
                horafinal = Integer.parseInt(hh_mm[0]);
                minutosfinal = Integer.parseInt(hh_mm[1]);

                calendario = Calendar.getInstance();
                calendario.set(Calendar.YEAR, anofinal);
                calendario.set(Calendar.MONTH, mesfinal - 1);
                calendario.set(Calendar.DATE, diafinal);
                calendario.set(Calendar.HOUR_OF_DAY, horafinal);
                calendario.set(Calendar.MINUTE, minutosfinal);

                String sorteo = spnrTiposSorteo.getSelectedItem().toString().split("-")[0];

                String fechadesorteo = txtFecha.getText().toString();

                String[] FECHA = fechadesorteo.split("-");

                LotteryDbHelper sqlite = LotteryDbHelper.getInstance(CrearPapelito.this);

                String sqlsorteo = "select " +
                        FECHA[2] + "||'-'||" +
                        FECHA[1] + "||'-'||" +
                        FECHA[0] + "||'+'||" +
                        "ifnull(hora_bloqueo,'23:59') " +
                        " from " +
                        "tipossorteo " +
                        "where id=" + sorteo;

                fechadesorteo=sqlite.queryFirstString(sqlsorteo);

                hora = fechadesorteo.split("\\+")[1];
                fecha = fechadesorteo.split("\\+")[0];

                hh_mm = hora.split(":");

                yyyy_mm_dd = fecha.split("-");

                anofinal = Integer.parseInt(yyyy_mm_dd[0]);
                mesfinal = Integer.parseInt(yyyy_mm_dd[1]);
                diafinal = Integer.parseInt(yyyy_mm_dd[2]);
                horafinal = Integer.parseInt(hh_mm[0]);
                minutosfinal = Integer.parseInt(hh_mm[1]);

                Calendar calendarioSorteo = Calendar.getInstance();

                calendarioSorteo.set(Calendar.YEAR, anofinal);
                calendarioSorteo.set(Calendar.MONTH, mesfinal - 1);
                calendarioSorteo.set(Calendar.DATE, diafinal);
                calendarioSorteo.set(Calendar.HOUR_OF_DAY, horafinal);
                calendarioSorteo.set(Calendar.MINUTE, minutosfinal);

                if (calendario.before(calendarioSorteo)) {
                    String dataTypes[] = {"", "", ""};
                    if (option.equals("guardar")) {
                        InsertTicketTask insertTicketTask = new InsertTicketTask();
                        insertTicketTask.execute(dataTypes);
                    } else {
                        String usar_impre = "";
                        usar_impre = sqlite.queryFirstString(
                                "Select " +
                                        "  ifnull(parametros,'si') " +
                                        " from configuracion where descripcion='usa_impre'");
                        if (usar_impre.equals("si")) {
                            PrintTicketTask printTicketTask = new PrintTicketTask();
                            printTicketTask.execute(dataTypes);
                        } else {
                            InsertTicketTask insertTicketTask = new InsertTicketTask();
                            insertTicketTask.execute(dataTypes);
                        }

                    }
                } else {

                    Toast toast = Toast.makeText(CrearPapelito.this, "No se permiten ventas para esta fecha y hora exacta", Toast.LENGTH_LONG);
                    TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                    v.setTextColor(Color.WHITE);
                    View view = toast.getView();
                    view.setBackgroundColor(Color.RED);
                    toast.show();
                }
            }

        }
    }

    /**
     * Checks that this device holds a license file. The decrypted contents of
     * licmonazos_noborrar.encrypted on external storage must equal the device id with colons
     * removed, followed by ANDROID_ID. Any result other than ok leaves the user only a button that
     * closes the app.
     */
    class LicenseValidationTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            String Text="";

            String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            String m_imei_android_id=getDeviceImei().replace(":","") + android_id;
            //archivo que debe de existir en la memoria y tener el numero de imei encryptado
            File sourceDir = Environment.getExternalStorageDirectory();
            // Both files live in the Reporte Tiempos folder of external storage, with the
            // decrypted copy written beside the source.
            File sourceFile = new File(sourceDir, "/"+"Reporte Tiempos" + "/"+"licmonazos_noborrar.encrypted");
            //aqui se guardara un archivo desencryptado

            File destinationFile = new File(sourceDir, "/"+"Reporte Tiempos" + "/"+"decrypted-text.txt");

            try {
                destinationFile.createNewFile();
                // FileCrypto writes the plaintext into destinationFile. A missing source file or a
                // failed decryption returns error_proceso_validacion.
                FileCrypto.crypt(Cipher.DECRYPT_MODE, "LICENSE_KEY_HERE", sourceFile, destinationFile);
            } catch (Exception e) {
                return "error_proceso_validacion";
            }
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(destinationFile));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Lines are joined without separators, so a license split across lines still
                // compares as one string.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                Text=stringBuilder.toString();
                // The decrypted copy is deleted after the comparison, whichever way it goes.
                if (Text.equals(m_imei_android_id)) {
                    destinationFile.delete();
                    return "ok";
                }else {
                    destinationFile.delete();
                    return "error_validacion";
                }
            } catch (Exception e) {
                return "error_proceso_validacion";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            if (!result.equals("ok")){
                AlertDialog.Builder builder1 =
                        new AlertDialog.Builder(CrearPapelito.this);
                builder1.setMessage("La Licencia no pudo ser validada.");
                builder1.setCancelable(false);
                builder1.setPositiveButton(
                        "Listo",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                 finish();
                                 // System.exit after finish ends the whole process, not just this
                                 // screen.
                                 System.exit(0);
                            }
                        });

                builder1.create().show();
            }
        }
    }

    /**
     * Saves the ticket and prints it on a paired Bluetooth printer. The printer is found and
     * connected before anything is written, so a missing printer leaves the database untouched.
     * After saving, every printed value is read back from the database rather than from the
     * screen. Result codes: ok, error_db when saving fails, error_ei when the connection fails,
     * error_ba when no printer is paired, and error_ef for any exception.
     */
    class PrintTicketTask extends AsyncTask<String, Void, String>   {

        String fecha,sorteo,oficina;

        ProgressDialog progressDialog = new ProgressDialog(CrearPapelito.this);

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
        protected String doInBackground(String... params) {

            fecha=params[0];
            sorteo=params[1];
            oficina=params[2];

            try{

                if (printer.findPairedPrinter(CrearPapelito.this)) {

                    if (printer.connect(CrearPapelito.this)) {

                        String  Encabezado;
                        String Monto="";
                        String Numero="";
                        String NumeroDos="";
                        String NumeroTres="";

                        LotteryDbHelper mdb = LotteryDbHelper.getInstance(getApplicationContext());

                        // The next ticket id is the highest header id plus one, or 1 for an empty
                        // table. The header and the detail rows both use it.
                        String idfactura = mdb.queryFirstString("Select ifnull(max(id),0)+1 factura from ventatiemposenc" );

                        // && skips the detail rows when the header insert returns false.
                        if (GuardarEncabezado(idfactura) && GuardarDetalle(listaFacturas, idfactura))
                        {
                            String mQuery = "Select monto,numero,numero_dos,numero_tres from ventatiemposdet where id="+idfactura;
                            Cursor cursor = mdb.rawQuery(mQuery);


                            // The draw date is read back in dd-mm-YYYY form for the ticket, and
                            // tstamp below is printed as the registration time.
                            String mQuerySorteo = "Select  strftime('%d-%m-%Y',fechadesorteo) as fechadesorteo  from ventatiemposenc where id="+idfactura;
                            String fechasorteo = mdb.queryFirstString(mQuerySorteo);


                            String mQueryFecha = "Select  tstamp as fechadesorteo  from ventatiemposenc where id="+idfactura;
                            String fecharegistro = mdb.queryFirstString(mQueryFecha);


                            String mQueryNegocio = "Select  parametros  from configuracion where descripcion='negocio'";
                            String negocioPapelito = mdb.queryFirstString(mQueryNegocio);
                            negocioPapelito =negocioPapelito.trim();

                            String mQueryTelefono = "Select  parametros  from configuracion where descripcion='telefono'";
                            String telefonoPapelito = mdb.queryFirstString(mQueryTelefono);
                            telefonoPapelito =telefonoPapelito.trim();


                            String mQueryCliete = "Select cliente from ventatiemposenc where id="+idfactura;
                            String cliente = mdb.queryFirstString(mQueryCliete);


                            String mQueryMonto = "Select sum(monto) monto from ventatiemposdet where id=" + idfactura;
                            String monto = mdb.queryFirstString(mQueryMonto);

                            String mQueryTipoSorteo = "Select tipo.descripcion from ventatiemposenc enc ,tipossorteo tipo where  enc.tiposorteo=tipo.id and enc.id=" + idfactura;
                            // This local sorteo holds the draw description and hides the task
                            // field of the same name.
                            String sorteo = mdb.queryFirstString(mQueryTipoSorteo);

                            // The value dos makes the ticket print a second time.
                            String MustInsertAndPrintTwice = mdb.queryFirstString(
                                    "Select " +
                                            " parametros  from configuracion where descripcion='unaodosfacturas'");



                            // retorno, retornosegundo and retornotercero are the payout multiples
                            // printed in the footer.
                            String mQueryRetorno1 = "Select tipo.retorno from ventatiemposenc enc ,tipossorteo tipo where  enc.tiposorteo=tipo.id and enc.id=" + idfactura;
                            String retorno1 = mdb.queryFirstString(mQueryRetorno1);

                            String mQueryRetorno2 = "Select tipo.retornosegundo from ventatiemposenc enc ,tipossorteo tipo where  enc.tiposorteo=tipo.id and enc.id=" + idfactura;
                            String retorno2 = mdb.queryFirstString(mQueryRetorno2);

                            String mQueryRetorno3 = "Select tipo.retornotercero from ventatiemposenc enc ,tipossorteo tipo where  enc.tiposorteo=tipo.id and enc.id=" + idfactura;
                            String retorno3 = mdb.queryFirstString(mQueryRetorno3);

                            String mQueryBuenaSuerte = "select ifnull(parametros,'No configurado') valor from configuracion where descripcion='msj_impre'";
                            String datoBuenaSuerte = mdb.queryFirstString(mQueryBuenaSuerte);


                            String separador_linea;

                            String mConfigCortarLinea  = mdb.queryFirstString("Select  parametros  from configuracion where descripcion='nuevalinea'");

                            // nueva selects \n as the line separator; any other value selects \r.
                            if (mConfigCortarLinea.equals("nueva")){

                                separador_linea="\n";

                            }else
                            {
                                separador_linea="\r";
                            }

                            Encabezado = negocioPapelito + separador_linea;

                            if (!telefonoPapelito.equals("")){
                                Encabezado = Encabezado + "Tel.:"+telefonoPapelito + separador_linea;
                            }


                            String datosSorteo = "PAPELITO: "+idfactura +separador_linea;
                            datosSorteo=datosSorteo+"SORTEO: "+sorteo+ separador_linea ;
                            datosSorteo=datosSorteo+"FECHA: "+fechasorteo+ separador_linea;

                            String nums = "";

                            if (cursor.moveToFirst()) {
                                do {


                                    Monto = cursor.getString(0);
                                    Numero = cursor.getString(1);
                                    NumeroDos = cursor.getString(2);
                                    NumeroTres = cursor.getString(3);
                                    // Each bet line reads amount X first,second,third, for example
                                    // 1,500 X 12,34,56, padded by char8.
                                    nums= nums +char8(formatoMonto(Monto) +" X "+Numero+","+NumeroDos+","+NumeroTres)+separador_linea;

                                } while (cursor.moveToNext());

                                cursor.close();

                            }

                            // A blank line separates the bets from the total, which is the
                            // database sum for this ticket id.
                            String detalle = nums+separador_linea+"TOTAL: "+formatoMonto(monto)+ separador_linea;

                            String pie = "CLIENTE: "+ cliente+ separador_linea;
                            pie=pie+fecharegistro+ separador_linea;

                            // For example, returns of 80, 0 and 10 give *Pagamos 80 Veces, 10 al
                            // 3ro; a value of exactly 0 is left out.
                            pie=pie+"*Pagamos "+retorno1+" Veces";

                            if (!retorno2.equals("0")){
                                pie=pie+", "+retorno2+" al 2do";
                            }

                            if (!retorno3.equals("0")){
                                pie=pie+", "+retorno3+" al 3ro";
                            }

                            pie=pie+ " "+ separador_linea;

                            pie=pie+datoBuenaSuerte+ separador_linea;
                            pie=pie+" "+ separador_linea;

                            printer.printTicket(Encabezado, datosSorteo, detalle, pie, CrearPapelito.this);
                            if (MustInsertAndPrintTwice.equals("dos")) {
                                // Waits two seconds and reconnects before printing the second
                                // copy.
                                Thread.sleep(2000);
                                printer.connect(CrearPapelito.this);
                                printer.printTicket(Encabezado, datosSorteo, detalle, pie, CrearPapelito.this);

                            }
                            printer.disconnect();

                            return "ok";
                        }

                        // Reached when saving failed after the connection was made; the connection
                        // is closed before returning.
                        printer.disconnect();
                        return "error_db";
                    }
                    return "error_ei";
                }
                return "error_ba";
            }
            catch (Exception e){
                // The message is kept in errores for showPrintResult. disconnect is attempted in
                // its own try, so a failure there cannot replace the error_ef result.
                errores=e.getMessage();
                try {
                    printer.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return "error_ef";
            }

        }

        @Override
        protected void onPostExecute(String printResult)
        {
            // Runs on the UI thread, where the dialog can be dismissed and the result shown.
            progressDialog.dismiss();
            Log.e("onPostExecute=", "" + printResult );
            showPrintResult(printResult);
        }

    }

    /**
     * Saves the ticket without printing, using the same id rule and header-then-detail order as
     * PrintTicketTask. It returns ok, error_db when an insert reports failure, or error_ef on an
     * exception.
     */
    class InsertTicketTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog = new ProgressDialog(CrearPapelito.this);


        String factura,fecha,sorteo;

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle("         Insertando");

            progressDialog.setMessage("Guardando en Base de Datos....");

            progressDialog.setIcon(R.mipmap.backup);

            progressDialog.setIndeterminate(false);

            progressDialog.setCancelable(false);

            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            factura=params[0];
            fecha=params[1];
            sorteo=params[2];

            try {

                String idfactura = LotteryDbHelper.getInstance(getApplicationContext()).queryFirstString("Select ifnull(max(id),0)+1 factura from ventatiemposenc" );

                // The detail rows are written only after the header insert succeeds.
                if (GuardarEncabezado(idfactura)) {

                    if (GuardarDetalle(listaFacturas, idfactura)){

                        return  "ok";
                    }else
                    {
                        return  "error_db";
                    }
                }
                else
                {
                    return  "error_db";
                }
            }catch (Exception ex){
                return "error_ef";
            }

        }


        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            Log.e("onPostExecute=", "" + result );
            showInsertResult(result);
        }

    }




    /**
     * Sends the day's sold totals for one draw to the web service configured under webservices. It
     * groups valid detail rows by their three numbers, builds a single multi-row INSERT text for
     * the server table, and posts it with the draw id, device id, date and total. The returned
     * text sets the status icon and connectionStatus.
     */
    class SendNumbersTask extends AsyncTask<String, Void, String>   {

        String sorteo="-1";
        String fechadesorteo="";
        String sorteonombre="";
        @Override
        protected String doInBackground(String... params) {

            sorteo=params[0];
            fechadesorteo=params[1];
            sorteonombre=params[2];

            String erroresEnvio="";
            List<AltTextRecord> dataSet = new ArrayList<>();

            String sqlLineas="INSERT INTO `ventastiemposmon` (fecha,imei,tipo,nombre,numero,numerodos,numerotres,monto,tstamp) VALUES";
            Response response=null;
            AltTextRecord numberRecord;

            LotteryDbHelper sqlite = LotteryDbHelper.getInstance(getApplicationContext());

            try
            {

                // Sums amounts per combination over valid (V) tickets for this draw and date. The
                // same numbers sold on two tickets of 100 and 200 give one row of 300.
                String Query = "SELECT fechadesorteo,tipo.descripcion,numero,numero_dos,numero_tres,sum(det.monto) monto " +
                        " FROM ventatiemposenc enc,"+
                        "ventatiemposdet det,"+
                        "tipossorteo tipo "+
                        " where enc.id=det.id "+
                        "and enc.tiposorteo=tipo.id "+
                        "and estado='V' "+
                        "and strftime('%d-%m-%Y',enc.fechadesorteo)='"+fechadesorteo+"' "+
                        "and enc.tiposorteo ="+sorteo+" "+
                        "group by fechadesorteo,descripcion,det.numero,det.numero_dos,det.numero_tres "+
                        "order by fechadesorteo,tiposorteo,numero asc";

                Cursor cursor = sqlite.rawQuery(Query);

                if (cursor.moveToFirst())
                {
                    do
                    {
                        String mMonto = cursor.getString(5);
                        String mNumero = cursor.getString(2);
                        String mNumeroDos = cursor.getString(3);
                        String mNumeroTres = cursor.getString(4);

                        // Single digits are zero-padded to two characters, so 7 becomes 07; longer
                        // values stay as they are.
                        if( mNumero.length() == 1 ) {
                            mNumero = "0" + mNumero;
                        }

                        if( mNumeroDos.length() == 1 ) {
                            mNumeroDos = "0" + mNumeroDos;
                        }

                        if( mNumeroTres.length() == 1 ) {
                            mNumeroTres = "0" + mNumeroTres;
                        }
                        numberRecord = new AltTextRecord();
                        numberRecord.setNumber(mNumero);
                        numberRecord.setSecondNumber(mNumeroDos);
                        numberRecord.setThirdNumber(mNumeroTres);

                        numberRecord.setAmount(mMonto);
                        dataSet.add(numberRecord);

                    }
                    while (cursor.moveToNext());

                }
                cursor.close();

                String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // The endpoint is the configured base address plus a fixed script path.
                String NombreWs = sqlite.queryFirstString(
                        "Select parametros from configuracion where descripcion='webservices'")+"/tiempos/envio_numeros_rapido_mon.php";

                JSONArray jsonArray = new JSONArray();

                int contador=0;
                int MontoTotal=0;

                // With no rows, nothing is sent and this message becomes the status.
                if( dataSet.isEmpty() )
                {

                    return "" + "No hay lineas para procesar";
                }

                for( AltTextRecord tiempoRecord : dataSet ) {

                    try {

                        // Rows are joined with commas after the first one, and the statement is
                        // closed with a semicolon after the loop.
                        if (contador !=0){
                            sqlLineas=sqlLineas+",";
                        }
                        String[] fecha_lista=fechadesorteo.split("-");
                        // dd-MM-yyyy becomes yyyy-MM-dd for the server; the same reordering is
                        // sent as the fecha field below.
                        String fecha_bien=fecha_lista[2]+"-"+fecha_lista[1]+"-"+fecha_lista[0];
                        String mTiempoNumero=tiempoRecord.getNumber();
                        String mTiempoNumeroDos=tiempoRecord.getSecondNumber();
                        String mTiempoNumeroTres=tiempoRecord.getThirdNumber();
                        String mTiempoMonto=tiempoRecord.getAmount();
                        // MontoTotal sums the grouped amounts and is posted as total, for example
                        // 300 and 500 give 800.
                        MontoTotal=MontoTotal+Integer.parseInt(mTiempoMonto);

                        String mLinea="";
                        // Each row's tstamp is computed on the server as UTC minus six hours.
                        mLinea="('"+fecha_bien +"','"+androidId+"','"+sorteo+"','"+sorteonombre+"','"+mTiempoNumero+"','"+mTiempoNumeroDos+"','"+mTiempoNumeroTres+"','"+mTiempoMonto+"',DATE_ADD(UTC_TIMESTAMP(), INTERVAL -6 HOUR))";

                        sqlLineas=sqlLineas+mLinea;

                    }
                    catch( Exception e ){

                        e.printStackTrace();

                        erroresEnvio=erroresEnvio+"Error en el envio de datos! \n Intente nuevamente 01 "+e.getMessage();

                    }
                    contador=contador+1;
                }

                sqlLineas=sqlLineas+";";

                try {

                    // Uses 40-second timeouts for connect, read and write, with no automatic
                    // retry, so a failed send shows up once as an error status.
                    OkHttpClient client = new OkHttpClient()
                            .newBuilder()
                            .connectTimeout(40L, TimeUnit.SECONDS)
                            .readTimeout(40L, TimeUnit.SECONDS)
                            .writeTimeout(40L, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(false)
                            .build();

                    FormBody formBody = new FormBody.Builder()
                            .add("tipo", sorteo)
                            .add("imei", androidId)
                            .add("fecha", fechadesorteo.split("-")[2]+"-"+fechadesorteo.split("-")[1]+"-"+fechadesorteo.split("-")[0])
                            .add("sql",sqlLineas)
                            .add("total",String.valueOf(MontoTotal))
                            .build();

                    Request request = new Request.Builder()
                            .url(NombreWs)
                            .post(formBody)
                            .build();

                    response = client.newCall(request).execute();
                    // respuestas 2xx se consideran exitosas
                    String match="^[2]{1}";
                    // The status code's first digit must be 2. For example, 200 or 201 returns the
                    // body, while 404 or 500 returns Error a followed by the code and message.
                    Matcher matcher = Pattern.compile(match).matcher(String.valueOf(response.code()));

                    if ( matcher.find() ) {

                        return "" + response.body().string();
                    }
                    else
                    {
                        response.close();
                        return "" + "Error a: "+ response.code() +"-"+response.message();
                    }

                } catch (Throwable ex) {
                    // Network errors are reported together with any row-building messages
                    // collected in erroresEnvio.
                    return erroresEnvio + "Error en el envio de datos! \n Intente nuevamente 03 "+ex.getMessage();
                }

            }
            catch( Exception e  )
            {
                Log.e("error en insertar: " , ""+e.getMessage());
                return erroresEnvio + "Sin Conexión a Internet "+e.getMessage() ;
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The server text decides the icon. Text containing exitosamente sets online; text
            // containing esta hora del d sets offline and keeps the reply; anything else sets
            // offline and is prefixed with Error al Enviar Datos.
            if (result.contains("exitosamente"))
            {
                optionMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.online));
                connectionStatus=result;
            }else if (result.contains("esta hora del d")){
                optionMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.offline));
                connectionStatus=result;
            }
            else
            {
                optionMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.offline));
                connectionStatus="Error al Enviar Datos: "+result;
            }

        }


    }
}
