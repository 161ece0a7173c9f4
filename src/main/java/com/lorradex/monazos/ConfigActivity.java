/*
 * Shows and edits the app's stored settings, reading each one from the configuracion table through
 * LotteryDbHelper and writing it back there. onCreate looks up the views and then calls
 * loadConfiguration, which fills the text fields, the switches and three spinners: charsets,
 * paired Bluetooth printers and paper width. The save button writes every setting back as a
 * ConfigEntry with a fixed id and description, then closes the screen. Two AsyncTasks work off the
 * UI thread: one prints a charset test on the paired printer, the other downloads a license file
 * to external storage. Both use the single progressDialog field, which onPreExecute creates and
 * the result handler dismisses.
 */
package com.lorradex.monazos;

import app.lottery.ConfigEntry;
import app.lottery.LotteryDbHelper;
import app.printer.BluetoothPrinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigActivity extends AppCompatActivity {

    Spinner printerSpinner, printerTypeSpinner, encodingSpinner;
    Button saveButton, receiveButton;
    ImageButton qrButton;
    EditText businessField, phoneField, clientNameField, messageField, deviceIdField,
            webServiceField, urlFtpField, passFtpField, userFtpField;
    TextView encodingLabel;

    Switch oneInvoiceSwitch, sumAmountsSwitch, usesPrinterSwitch, redonVentasSwitch,
            agrupaNumsSwitch, vendePriNumsSwitch;
    /**
     * One printer object serves every encoding test started from this screen; EncodingTestTask
     * connects and disconnects it on each run.
     */
    BluetoothPrinter printer = new BluetoothPrinter();
    /**
     * Assigned in loadConfiguration and left null on devices without Bluetooth.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * Only one dialog reference is held, so whichever task ran onPreExecute last owns the dialog
     * that the result handlers dismiss.
     */
    private ProgressDialog progressDialog;

    /**
     * Turns a Bluetooth major device class constant into a label that loadConfiguration compares
     * against when it picks printer candidates. A constant not listed here yields "unknown!",
     * which never matches any label that loadConfiguration accepts.
     */
    private String majorClassName(int major) {
        switch (major) {
            case BluetoothClass.Device.Major.MISC:
                return "MISC";
            case BluetoothClass.Device.Major.COMPUTER:
                return "COMPUTER";
            case BluetoothClass.Device.Major.PHONE:
                return "PHONE";
            case BluetoothClass.Device.Major.NETWORKING:
                return "NETWORKING";
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return "AUDIO_VIDEO";
            case BluetoothClass.Device.Major.PERIPHERAL:
                return "PERIPHERAL";
            case BluetoothClass.Device.Major.IMAGING:
                return "IMAGING";
            case BluetoothClass.Device.Major.WEARABLE:
                return "AUDIO_VIDEO";
            case BluetoothClass.Device.Major.TOY:
                return "TOY";
            case BluetoothClass.Device.Major.HEALTH:
                return "HEALTH";
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                return "UNCATEGORIZED";
            default:
                return "unknown!";
        }
    }

    /**
     * Reads every setting by its description and writes it into the views, so it must run after
     * onCreate has looked them up. In each query ifnull supplies a default when parametros is
     * NULL. The activity argument is used only to launch the system request that turns Bluetooth
     * on.
     */
    public void loadConfiguration(final Activity activity) {
        LotteryDbHelper lotteryDbHelper = LotteryDbHelper.getInstance(this.getApplicationContext());
        // The device id is the IMEI with colons removed, followed by ANDROID_ID; for example
        // "35:12" and "ab" give "3512ab". downloadLicense builds the same string, so the id shown
        // here matches the one used in the download's file name.
        String imei = getImei().replace(":", "");
        String deviceId = Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String outlook = imei + deviceId;
        deviceIdField.setText(outlook);

        String printerName = lotteryDbHelper.queryFirstString("select ifnull(parametros,'No Configurado') from configuracion where descripcion='impresora'");
        String printerType = lotteryDbHelper.queryFirstString("select ifnull(parametros,'No Configurado') from configuracion where descripcion='tipo_impresora'");
        String newLine = lotteryDbHelper.queryFirstString("select ifnull(parametros,'No Configurado') from configuracion where descripcion='nuevalinea'");
        String business = lotteryDbHelper.queryFirstString("select ifnull(parametros,'No Configurado') from configuracion where descripcion='negocio'");
        // An aggregate query always returns one row, and sum is NULL when no row matches, so a
        // missing setting still yields the default of 14. A plain select, by contrast, returns no
        // row at all in that case.
        String fontLetters = lotteryDbHelper.queryFirstString("select ifnull(sum(parametros),'14') valor from configuracion where descripcion='tamanio_impre_letras'");
        String fontNums = lotteryDbHelper.queryFirstString("select ifnull(sum(parametros),'30') valor from configuracion where descripcion='tamanio_impre_nums'");
        String msg_impre = lotteryDbHelper.queryFirstString("select ifnull(parametros,'No configurado') valor from configuracion where descripcion='msj_impre'");
        String telefono = lotteryDbHelper.queryFirstString("select ifnull(parametros,'No Configurado') from configuracion where descripcion='telefono'");
        String webService = lotteryDbHelper.queryFirstString("select ifnull(parametros,'No Configurado') from configuracion where descripcion='webservices'");
        String unaodosfacturas = lotteryDbHelper.queryFirstString("Select  ifnull(parametros,'No Configurado')  from configuracion where descripcion='unaodosfacturas'");
        String sumarmontos = lotteryDbHelper.queryFirstString("Select  ifnull(parametros,'No Configurado')  from configuracion where descripcion='sumarmontos'");
        String encoding = lotteryDbHelper.queryFirstString("Select  ifnull(parametros,'No Configurado')  from configuracion where descripcion='encoding'");
        String estilo = lotteryDbHelper.queryFirstString("Select  ifnull(parametros,'No Configurado')  from configuracion where descripcion='estilo'");
        String usaImpre = lotteryDbHelper.queryFirstString("Select  ifnull(parametros,'si')  from configuracion where descripcion='usa_impre'");
        String redonVentas = lotteryDbHelper.queryFirstString("Select  ifnull(parametros,'si')  from configuracion where descripcion='redonventas'");
        String montoBanquero = lotteryDbHelper.queryFirstString("select ifnull(sum(parametros),'75') valor from configuracion where descripcion='monto_banquero'");
        String agrupaNums = lotteryDbHelper.queryFirstString("select ifnull(parametros,'no') valor from configuracion where descripcion='agrupa_nums'");
        String nom_cliente = lotteryDbHelper.queryFirstString("select ifnull(parametros,'no') valor from configuracion where descripcion='nom_cliente'");
        String vendePriNums= lotteryDbHelper.queryFirstString("select ifnull(parametros,'no') valor from configuracion where descripcion='vende_pri_nums'");
        String urlFtp= lotteryDbHelper.queryFirstString("Select  ifnull(parametros,'no configurado')  from configuracion where descripcion='urlftp'");
        String usuarioFtp= lotteryDbHelper.queryFirstString("Select  ifnull(parametros,'no configurado')  from configuracion where descripcion='usuarioftp'");
        String passFtp= lotteryDbHelper.queryFirstString("Select  ifnull(parametros,'no configurado')  from configuracion where descripcion='passftp'");

        // The FTP fields and the web service field show the stored text, or the ifnull default
        // text when the stored value is NULL.
        urlFtpField.setText(urlFtp);
        userFtpField.setText(usuarioFtp);
        passFtpField.setText(passFtp);

        webServiceField.setText(webService);
        businessField.setText(business);
        clientNameField.setText(nom_cliente);
        messageField.setText(msg_impre);
        phoneField.setText(telefono);
        // Only the exact text "dos" unchecks this switch; any other value, including the 'No
        // Configurado' default, leaves it checked. The save handler writes "uno" or "dos", so the
        // value round-trips.
        if (unaodosfacturas.equals("dos")) oneInvoiceSwitch.setChecked(false);
        else oneInvoiceSwitch.setChecked(true);
        // These switches uncheck only on the exact text "no". So usa_impre and redonventas default
        // to checked, while agrupa_nums and vende_pri_nums, whose queries default to 'no', start
        // unchecked.
        if (usaImpre.equals("no")) usesPrinterSwitch.setChecked(false);
        else usesPrinterSwitch.setChecked(true);
        if (redonVentas.equals("no")) redonVentasSwitch.setChecked(false);
        else redonVentasSwitch.setChecked(true);
        if (sumarmontos.equals("no")) sumAmountsSwitch.setChecked(false);
        else sumAmountsSwitch.setChecked(true);
        if (agrupaNums.equals("no")) agrupaNumsSwitch.setChecked(false);
        else agrupaNumsSwitch.setChecked(true);
        if (vendePriNums.equals("no")) vendePriNumsSwitch.setChecked(false);
        else vendePriNumsSwitch.setChecked(true);

        // The stored encoding goes first because a spinner selects index 0 by default, so the
        // current choice appears preselected. Every charset the runtime knows is then appended, so
        // that name also shows a second time further down.
        List<String> encList = new ArrayList<String>();
        encList.add(encoding);

        for (String charsetName : Charset.availableCharsets().keySet()) {
            encList.add(charsetName);
        }

        ArrayAdapter<String> dataAdapterChartset = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, encList);
        dataAdapterChartset.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        encodingSpinner.setAdapter(dataAdapterChartset);
        List<String> list = new ArrayList<String>();
        try {
            // getDefaultAdapter returns null on devices without Bluetooth. The resulting exception
            // is caught below, which leaves the printer list empty and the spinner blank.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // startActivityForResult returns at once, so the paired devices below are read before
            // the user answers the enable prompt.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, 0);
            }

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // The stored printer name goes first so that it is preselected. Candidates are paired
            // devices whose class label is IMAGING, UNCATEGORIZED or MISC and whose name is set.
            // The stored name is skipped so it does not appear twice. For example, with stored
            // "P1" and paired devices "P1" (IMAGING), "H" (AUDIO_VIDEO) and "X" (MISC), the list
            // is ["P1","X"].
            if (pairedDevices.size() > 0) {
                list.add(printerName);
                for (BluetoothDevice device : pairedDevices) {
                    if (
                            (majorClassName(device.getBluetoothClass().getMajorDeviceClass()).equals("IMAGING") ||
                                    majorClassName(device.getBluetoothClass().getMajorDeviceClass()).equals("UNCATEGORIZED") ||
                                    majorClassName(device.getBluetoothClass().getMajorDeviceClass()).equals("MISC"))
                                    &&
                                            device.getName() != null && !device.getName().equals(printerName)
                            )
                        list.add(device.getName());
                }
            } else
                list.add("no hay impresoras instaladas");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printerSpinner.setAdapter(dataAdapter);


        List<String> listPrinterType = new ArrayList<String>();
        // The stored width goes first so that it is preselected. Any value other than "58mm",
        // including the 'No Configurado' default, puts 72mm first.
        if (printerType.equals("58mm")) {
            listPrinterType.add("58mm");
            listPrinterType.add("72mm");
        } else {
            listPrinterType.add("72mm");
            listPrinterType.add("58mm");
        }
        ArrayAdapter<String> adapterPrtinerType = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listPrinterType);

        adapterPrtinerType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printerTypeSpinner.setAdapter(adapterPrtinerType);


    }



    /**
     * Returns the TelephonyManager device id. It falls back to a fixed literal when that id is
     * null or when the call throws, for example a SecurityException without the phone-state
     * permission, so callers never get null.
     */
    public String getImei() {
        try {
            final TelephonyManager telephonyManager =
                    (TelephonyManager) this.getSystemService(
                            Context.TELEPHONY_SERVICE);

            String ts = telephonyManager.getDeviceId();

            return (ts != null) ? ts : "123456789012345";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "123456789012345";

    }

    /**
     * Every view lookup must come before loadConfiguration, because that method writes into the
     * fields straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracionlayout);

        printerSpinner = (Spinner) findViewById(R.id.spnr_impresora_CF);
        printerTypeSpinner = (Spinner) findViewById(R.id.spnr_Tipo_impre_CF);
        encodingSpinner = (Spinner) findViewById(R.id.spnr_encoding_CF);
        clientNameField = (EditText) findViewById(R.id.txt_nom_cliente_CF);
        messageField = (EditText) findViewById(R.id.txt_msj_impre_CF);
        saveButton = (Button) findViewById(R.id.btnguardar_CF);
        receiveButton = (Button) findViewById(R.id.btnrecibir_CF);
        qrButton = (ImageButton) findViewById(R.id.btn_id_qr);
        businessField = (EditText) findViewById(R.id.txtnegocio_CF);
        phoneField = (EditText) findViewById(R.id.txttelefono_CF);

        oneInvoiceSwitch = (Switch) findViewById(R.id.swtchUnaImpresion);
        sumAmountsSwitch = (Switch) findViewById(R.id.swtchsumamontos_CF);
        usesPrinterSwitch = (Switch) findViewById(R.id.swtchUsaImpre_CF);
        redonVentasSwitch = (Switch) findViewById(R.id.swtchRedonVentas_CF);
        agrupaNumsSwitch = (Switch) findViewById(R.id.swtchAgrupaNums_CF);
        vendePriNumsSwitch = (Switch) findViewById(R.id.swtchVendePriNums_CF);
        encodingLabel = (TextView) findViewById(R.id.lbl_encoding);
        deviceIdField = (EditText) findViewById(R.id.txt_id_cel_CF);
        webServiceField = (EditText) findViewById(R.id.txtws_CF);
        urlFtpField = (EditText) findViewById(R.id.txturl_CF);
        passFtpField = (EditText) findViewById(R.id.txtpassftp_CF);
        userFtpField = (EditText) findViewById(R.id.txtusuftp_CF);



        loadConfiguration(this);
        // Keeps the soft keyboard closed on entry, even though several EditText fields could take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A long press on the encoding label prints a test page; "0" as the first argument selects
        // the charset listing. Returning false leaves the long click unconsumed.
        encodingLabel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EncodingTestTask encodingTestTask = new EncodingTestTask();
                encodingTestTask.execute(new String[]{"0", "0", "0"});
                return false;
            }
        });

        // Passes the device id field's current text, including any edits, to ID_QR under the key
        // "id_qr".
        qrButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ConfigActivity.this, ID_QR.class);
                i.putExtra("id_qr", deviceIdField.getText().toString());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        // Asks for confirmation before starting the license download, because the download
        // overwrites the local license file.
        receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
                builder.setMessage("Está Seguro que desea descargar el archivo de licencia?")
                        .setCancelable(false)
                        .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LicenseDownloadTask licenseDownloadTask = new LicenseDownloadTask(); //inicializa el hilo
                                licenseDownloadTask.execute(new String[]{"", "", ""});
                            }
                        })
                        .setNegativeButton("NO", null)
                        .show();
            }
        });




        // Writes every setting back through updateConfig. Each ConfigEntry pairs a fixed id with
        // the description that loadConfiguration queries. Text fields are trimmed first, and
        // switches become "si"/"no", or "uno"/"dos" for invoices.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LotteryDbHelper lotteryDbHelper = LotteryDbHelper.getInstance(getApplicationContext());

                ConfigEntry configEntryPrinter = new ConfigEntry();
                configEntryPrinter.setConfigId(1);
                configEntryPrinter.setDescription("impresora");
                Object newImpre = printerSpinner.getSelectedItem();
                // With no printer listed (no Bluetooth, or none paired) the stored printer stays.
                if (newImpre != null && !newImpre.equals("no hay impresoras instaladas")) {
                    configEntryPrinter.setParameters(newImpre.toString());
                    lotteryDbHelper.updateConfig(configEntryPrinter);
                }

                ConfigEntry tipo_impre = new ConfigEntry();
                tipo_impre.setConfigId(2);
                // This spinner always holds two items, so the selected item is never null here.
                String newTipoImpre = printerTypeSpinner.getSelectedItem().toString();
                tipo_impre.setParameters(newTipoImpre);
                tipo_impre.setDescription("tipo_impresora");
                lotteryDbHelper.updateConfig(tipo_impre);

                ConfigEntry webservices = new ConfigEntry();
                webservices.setConfigId(3);
                String newWebService = webServiceField.getText().toString().trim();
                webservices.setParameters(newWebService);
                webservices.setDescription("webservices");
                lotteryDbHelper.updateConfig(webservices);

                ConfigEntry negocio = new ConfigEntry();
                negocio.setConfigId(4);
                String newNegocio = businessField.getText().toString().trim();
                negocio.setParameters(newNegocio);
                negocio.setDescription("negocio");
                lotteryDbHelper.updateConfig(negocio);

                ConfigEntry telefono = new ConfigEntry();
                telefono.setConfigId(5);
                String newTelefono = phoneField.getText().toString().trim();
                telefono.setParameters(newTelefono);
                telefono.setDescription("telefono");
                lotteryDbHelper.updateConfig(telefono);

                ConfigEntry unaodosfacturas = new ConfigEntry();
                unaodosfacturas.setConfigId(6);
                // Stored as "uno" or "dos"; loadConfiguration unchecks the switch only on "dos".
                String newUnaodosfacturas = oneInvoiceSwitch.isChecked() == true ?
                        "uno" : "dos";
                unaodosfacturas.setParameters(newUnaodosfacturas);
                unaodosfacturas.setDescription("unaodosfacturas");
                lotteryDbHelper.updateConfig(unaodosfacturas);

                ConfigEntry sumarmontos = new ConfigEntry();
                sumarmontos.setConfigId(7);
                String newSumarmontos = sumAmountsSwitch.isChecked() == true ?
                        "si" : "no";
                sumarmontos.setParameters(newSumarmontos);
                sumarmontos.setDescription("sumarmontos");
                lotteryDbHelper.updateConfig(sumarmontos);

                ConfigEntry encoding = new ConfigEntry();
                encoding.setConfigId(9);
                // The encoding spinner always holds at least the stored value, so a selection
                // exists. Whichever charset name is selected is stored as it is.
                String newEnco = encodingSpinner.getSelectedItem().toString();
                encoding.setParameters(newEnco);
                encoding.setDescription("encoding");
                lotteryDbHelper.updateConfig(encoding);

                ConfigEntry usaImpre = new ConfigEntry();
                usaImpre.setConfigId(17);
                String newusaimpre = usesPrinterSwitch.isChecked() == true ?
                        "si" : "no";
                usaImpre.setParameters(newusaimpre);
                usaImpre.setDescription("usa_impre");
                lotteryDbHelper.updateConfig(usaImpre);

                ConfigEntry newMsg_impre = new ConfigEntry();
                newMsg_impre.setConfigId(18);
                String new_msgimpre = messageField.getText().toString().trim();
                newMsg_impre.setParameters(new_msgimpre);
                newMsg_impre.setDescription("msj_impre");
                lotteryDbHelper.updateConfig(newMsg_impre);

                // The FTP user, password and URL are stored as plain trimmed text from their
                // fields.
                ConfigEntry usuarioftp = new ConfigEntry();
                usuarioftp.setConfigId(19);
                String nameUser = userFtpField.getText().toString().trim();
                usuarioftp.setParameters(nameUser);
                usuarioftp.setDescription("usuarioftp");
                lotteryDbHelper.updateConfig(usuarioftp);

                ConfigEntry passftp = new ConfigEntry();
                passftp.setConfigId(20);
                String nameword = passFtpField.getText().toString().trim();
                passftp.setParameters(nameword);
                passftp.setDescription("passftp");
                lotteryDbHelper.updateConfig(passftp);

                ConfigEntry urlftp = new ConfigEntry();
                urlftp.setConfigId(21);
                String nameurl = urlFtpField.getText().toString().trim();
                urlftp.setParameters(nameurl);
                urlftp.setDescription("urlftp");
                lotteryDbHelper.updateConfig(urlftp);

                ConfigEntry redonventas = new ConfigEntry();
                redonventas.setConfigId(22);
                String pesoRedon = redonVentasSwitch.isChecked() == true ?
                        "si" : "no";
                redonventas.setParameters(pesoRedon);
                redonventas.setDescription("redonventas");
                lotteryDbHelper.updateConfig(redonventas);

                ConfigEntry agrupaNums = new ConfigEntry();
                agrupaNums.setConfigId(24);
                String newAgrupaNums = agrupaNumsSwitch.isChecked() == true ?
                        "si" : "no";
                agrupaNums.setParameters(newAgrupaNums);
                agrupaNums.setDescription("agrupa_nums");
                lotteryDbHelper.updateConfig(agrupaNums);

                ConfigEntry nom_cliente = new ConfigEntry();
                nom_cliente.setConfigId(25);
                String reName = clientNameField.getText().toString().trim();
                nom_cliente.setParameters(reName);
                nom_cliente.setDescription("nom_cliente");
                lotteryDbHelper.updateConfig(nom_cliente);

                ConfigEntry vendePriNums = new ConfigEntry();
                vendePriNums.setConfigId(26);
                String newVendeNums = vendePriNumsSwitch.isChecked() == true ?
                        "si" : "no";
                vendePriNums.setParameters(newVendeNums);
                vendePriNums.setDescription("vende_pri_nums");
                lotteryDbHelper.updateConfig(vendePriNums);

                // The application context keeps the toast alive after onBackPressed closes this
                // activity on the next line.
                Toast.makeText(getApplicationContext(), "Datos Actualizados", Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        });


    }


    /**
     * Runs a printer test off the UI thread. It is a raw AsyncTask, so doInBackground casts its
     * Object[] back to String[]. That cast works only because execute is handed a String[] array.
     */
    class EncodingTestTask extends AsyncTask {

        /**
         * Set from the three arguments on each run; only mode affects behavior.
         */
        String firstArg, secondArg, thirdArg;
        String mode;


        /**
         * Needs at least three arguments. The first one chooses the test: "0" prints the charsets
         * and "1" prints the styles; any other value only connects and disconnects. It returns
         * "ok", "error_ei" when the connect fails, "error_ba" when no paired printer is found, or
         * an error message when an IOException occurs. A second disconnect runs on every path, and
         * its exceptions are only logged.
         */
        protected String runEncodingTest(String... params) {

            String result="ok";
            firstArg = params[0];
            secondArg = params[1];
            thirdArg = params[2];
            mode = params[0];
            boolean availablePrinter = printer.findPairedPrinter(ConfigActivity.this);
            if (availablePrinter) {
                if (printer.connect(ConfigActivity.this)) {
                    try {
                        if (mode.equals("0")) {
                            printer.printCharsets(ConfigActivity.this);
                        }
                        if (mode.equals("1")) {
                            printer.printStyles(ConfigActivity.this);
                        }
                        result = "ok";
                        printer.disconnect();
                    } catch (IOException e) {
                        result = "Error al Probar Encoding:" + e.getMessage();
                    }
                } else {
                    result = "error_ei";
                }
            } else {
                result = "error_ba";
            }
            try {
                printer.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the UI thread through onPostExecute. It turns the result codes into user
         * messages; any other string, such as the IOException message, is shown as it is.
         */
        protected void showTestResult(String result) {
            Toast toast;
            progressDialog.dismiss();  //cierra el dialogo
            Log.e("onPostExecute=", "" + result);
            switch (result) {
                case "ok":
                    toast = Toast.makeText(ConfigActivity.this, "Finalizo Prueba de Encoding.", Toast.LENGTH_SHORT);
                    break;
                case "error_ei":
                    toast = Toast.makeText(getApplicationContext(), "No se Encuentra la Impresora.", Toast.LENGTH_LONG);
                    break;
                case "error_ba":
                    toast = Toast.makeText(getApplicationContext(), "Debe de Encender el Bluetooth y/o configurar una Impresora Disponible", Toast.LENGTH_LONG);
                    break;
                default:
                    toast = Toast.makeText(ConfigActivity.this, result, Toast.LENGTH_SHORT);
                    break;
            }
            toast.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runEncodingTest((String[]) objects);
        }

        /**
         * Overrides the raw onPostExecute(Object) even without the annotation, so it runs on the
         * UI thread once doInBackground has returned.
         */
        protected void onPostExecute(Object res) {
            showTestResult((String) res);
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog blocks the screen until showTestResult dismisses it.
            progressDialog = new ProgressDialog(ConfigActivity.this);
            progressDialog.setTitle("Probando Encoding");
            progressDialog.setMessage("Favor Espere....");
            progressDialog.setIcon(R.mipmap.ic_launcher);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }


    /**
     * Downloads this device's license file in the background and shows a progress dialog until the
     * result toast appears.
     */
    class LicenseDownloadTask extends AsyncTask {

        /**
         * Makes sure the "Reporte Tiempos" folder exists on external storage, then fetches the
         * remote file named after the device id. It streams the file to a fixed local name and
         * overwrites any earlier copy. Every outcome becomes a message string; any exception turns
         * into "Error al descargar: " plus its message.
         */
        protected String downloadLicense(String... params) { //funcion para descargar el archivo de licencia
            try {
                File archivosdir = Environment.getExternalStorageDirectory();
                File misArchivos = new File(archivosdir, "/Reporte Tiempos");

                if (!misArchivos.exists()) //crea el directorio si no existe
                {
                    try {
                        // Creation failure is not checked here; if the folder is still missing,
                        // opening the output file below throws and the catch reports it.
                        misArchivos.mkdir();
                    } catch (SecurityException e) {
                    }
                }
                //*Obtiene el imei*
                String imei = getImei().replace(":", "");
                // Built the same way as in loadConfiguration, so the requested file name matches
                // the id shown on screen.
                String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String outlook = imei + deviceId;


                // The remote name is the device id placed between a fixed prefix and the
                // ".encrypted" suffix.
                String url_archivo = "http://licenses.example/BD/m_" + outlook + ".encrypted";

                URL url2 = new URL(url_archivo);

                // This first connection only supplies the content length; openStream below opens a
                // separate connection that carries the data.
                URLConnection conexion = url2.openConnection();
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();
                InputStream input = new BufferedInputStream(url2.openStream(), 8192);
                String RutaArchivoAGuardar = Environment.getExternalStorageDirectory().toString() + "/Reporte Tiempos/licmonazos_noborrar" + ".encrypted";
                OutputStream output = new FileOutputStream(RutaArchivoAGuardar);
                byte data[] = new byte[1024];
                long total = 0;

                int count;
                while ((count = input.read(data)) != -1) {
                    total += count; //total es el total acumulado bajado
                    // The percentage uses long arithmetic, so total * 100 cannot overflow int. For
                    // example, 4096 bytes of 8192 gives 409600 / 8192 = 50.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile)); //porcentaje descargado
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

                return "Archivo de Licencia Recibido";
            } catch (Exception e1) {
                Log.e("Error: ", e1.getMessage());
                return "Error al descargar: " + e1.getMessage();
            }
        }   //doinbackground

        /**
         * Dismisses the shared dialog and shows the result message, either success or error text,
         * as a long toast.
         */
        protected void showResult(String result) {
            Toast toast1;
            progressDialog.dismiss();  //cierra el dialogo
            Log.e("onPostExecute=", "" + result);
            toast1 = Toast.makeText(ConfigActivity.this, result, Toast.LENGTH_LONG);//texto a mostrar
            toast1.show(); //mostrar el mensaje
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadLicense((String[]) objects);
        }

        protected void onPostExecute(Object res) {
            showResult((String) res);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ConfigActivity.this);
            progressDialog.setTitle("Descargando");
            progressDialog.setMessage("Recibiendo Licencia....");
            progressDialog.setIcon(R.mipmap.ic_launcher);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }


}
