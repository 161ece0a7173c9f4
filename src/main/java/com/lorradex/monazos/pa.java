/*
 * Serves as the login screen. A tap builds a device identifier from the IMEI and ANDROID_ID,
 * starts a background license check, reads the stored license state, then decrypts the license
 * file from external storage and opens CrearPapelito only if its text equals the identifier. The
 * background check stores "eliminado" or "activo" in config row 29, which the next tap reads by
 * its description "estado". checkLicense and LicenseTask share state through the server_response
 * field. A long press opens ReporteVentas, and the floating button opens ConfigActivity only once
 * Bluetooth is on.
 */
package com.lorradex.monazos;

import app.util.FileCrypto;
import app.lottery.ConfigEntry;
import app.lottery.LotteryDbHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

import javax.crypto.Cipher;

public class pa extends AppCompatActivity {

    Button loginButton;
    FloatingActionButton settingsFab;
    BluetoothAdapter mBluetoothAdapter;
    Calendar cal = Calendar.getInstance();
    String server_response = "";


    private ProgressDialog pDialog;

    /**
     * Asks the system to switch Bluetooth on with request code 0, and does nothing if it is
     * already on. getDefaultAdapter gives null on devices without Bluetooth; the settings button
     * checks for that before calling here.
     */
    private void enableBluetooth(Activity activando) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activando.startActivityForResult(enableBtIntent, 0);
        }
    }

    /**
     * Makes a blocking POST with one form field, imei, so it must run off the main thread;
     * doInBackground is where it is called. A 2xx reply stores the body in server_response, and
     * any other status stores "Error: <code>-<message>". An IOException returns "error" and leaves
     * server_response holding its earlier value.
     */
    public String checkLicense(String imei){
        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("imei", imei)
                .build();
        Request request = new Request.Builder()
                .url("http://license-server.example/tiempos/verifica_lic.php")
                .post(formBody)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String success = String.valueOf(response.code());
            // Compares the status as text, so any code from 200 to 299 counts: 204 passes, while
            // 301 or 404 take the error branch.
            if (success.startsWith("2")) {
                server_response= response.body().string();
            } else {
                server_response= "Error: " +  String.valueOf(response.code()) + "-" + response.message();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return "error";
        }
        return server_response;
    }

    class LicenseTask extends AsyncTask<String, String, String> {
        String imei;
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(pa.this);

            pDialog.setTitle("Ingresando al Sistema");
            pDialog.setMessage("Autenticando....");
            pDialog.setIcon(R.mipmap.ic_launcher);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);

        }
        @Override
        protected String doInBackground(String... params) {
            // The caller passes the identifier as the third argument, with the first two empty. A
            // call with fewer than three arguments throws ArrayIndexOutOfBoundsException.
            imei=params[2];
            return checkLicense(imei);
        }


        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread and decides from the shared server_response field, not from
            // result.
            LotteryDbHelper db = LotteryDbHelper.getInstance(getApplicationContext());

            // Only the exact trimmed text "eliminar" marks the license removed and deletes the
            // license file, which leaves the decryption step on later taps with no file to read.
            // Every other reply, including an error text or an empty string, writes "activo".
            if (server_response.trim().equals("eliminar")){
                ConfigEntry confi = new ConfigEntry();
                confi.setConfigId(29);
                confi.setParameters("eliminado");
                confi.setDescription("estado");
                db.updateConfig(confi);

                File sd = Environment.getExternalStorageDirectory();
                File file = new File(sd, "/Reporte Tiempos" + "/licmonazos_noborrar.encrypted");
                file.delete();

            }else{
                ConfigEntry confi = new ConfigEntry();
                confi.setConfigId(29);
                confi.setParameters("activo");
                confi.setDescription("estado");
                db.updateConfig(confi);
            }
        }
    }

    /**
     * Falls back to a fixed identifier when getDeviceId returns null or throws, such as a
     * SecurityException when the phone permission is missing. Every device without a readable IMEI
     * therefore gets the same IMEI part.
     */
    public String getDeviceImei() {
        try {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceUniqueIdentifier = tm.getDeviceId();
            if (null == deviceUniqueIdentifier) {
                deviceUniqueIdentifier = "123456789012345";
            }
            return deviceUniqueIdentifier;
        } catch (Exception e) {
            e.printStackTrace();
            return "123456789012345";
        }
    }

    @Override
    protected void onCreate(Bundle saveInstanceData){
        super.onCreate(saveInstanceData);
        setContentView (R.layout.principallayout);
        loginButton = (Button) findViewById (R.id. btningresar);
        settingsFab = (FloatingActionButton) findViewById(R.id.fab);
        LotteryDbHelper.getInstance(getApplicationContext());

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LotteryDbHelper db= LotteryDbHelper.getInstance(getApplicationContext());
                LotteryDbHelper db2= db;
                // Colons are removed before the ANDROID_ID is appended: "A:B" plus "c" gives
                // "ABc". This combined string is both what the server receives and what the
                // decrypted license must equal.
                String get_imei=getDeviceImei().replace(":","");
                String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                String imei=get_imei+androidId;

                LicenseTask task =  new LicenseTask();
                // execute returns at once, so the state read on the next line is whatever the last
                // completed check stored, not the result of this check.
                task.execute("","",imei.toString());

                // ifnull turns a null parametros into 'No Configurado', which is not "eliminado"
                // and so lets the login continue.
                String estado= db.queryFirstString("select ifnull(parametros,'No Configurado') from configuracion where descripcion='estado'");
                if(estado.equals("eliminado")) {
                    Toast.makeText(pa.this, "El sistema no pudo validar su licencia", Toast.LENGTH_LONG).show();
                    return;

                }


                try{
                    File sd = Environment.getExternalStorageDirectory();
                    File file = new File(sd, "/Reporte Tiempos" + "/licmonazos_noborrar.encrypted");
                    File file_output= new File(sd, "/Reporte Tiempos" + "/decrypted-text.txt");
                    // The license is decrypted into this plain-text file, read back, and then
                    // deleted.
                    file_output.createNewFile();
                    String decryptedKey="YOUR_16_BYTE_KEY"; //Remember the key used to encrypt the file

                    try {
                        FileCrypto.crypt(Cipher.DECRYPT_MODE, decryptedKey, file, file_output);
                        BufferedReader br = new BufferedReader(new FileReader(file_output));

                        try {
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                // readLine strips line terminators and the lines are joined with
                                // no separator, so a file holding "abc" followed by a newline
                                // compares equal to "abc".
                                sb.append(line);
                            }
                            br.close();
                            String st = sb.toString();
                            // An exact match is required; any extra space or difference in case
                            // rejects the license.
                            if (st.equals(imei)) {

                                Intent crearPapeleta;
                                String con_papelito_auto=db2.queryFirstString("Select  ifnull(parametros,'no')  from configuracion where descripcion='vende_pri_nums'");
                                if (con_papelito_auto.equals("no")){
                                    crearPapeleta=new Intent(pa.this,CrearPapelito.class);
                                }else{
                                    crearPapeleta=new Intent(pa.this,CrearPapelito.class);
                                }

                                startActivity(crearPapeleta);
                            }else{
                                Toast.makeText(pa.this, "el servidor no pude validar su licencia "+imei+"no es"+st, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception x) {
                            Toast.makeText(pa.this, "error " + x.getMessage().toString(), Toast.LENGTH_LONG).show();
                        }
                        // Runs after the read succeeds or fails inside the inner try. If crypt
                        // itself throws, control jumps to the outer catch and the decrypted file
                        // is not deleted.
                        file_output.delete();
                    } catch (Exception x2) {
                        Toast.makeText(pa.this, "error " + x2.getMessage().toString(), Toast.LENGTH_LONG).show();
                        x2.printStackTrace();
                    }
                } catch (Exception z) {
                    Toast.makeText(pa.this, "error " + z.getMessage().toString(), Toast.LENGTH_LONG).show();
                }

            }
        });

        // Opens the sales report without any license check. Returning true consumes the long
        // press, so the click listener does not also run.
        loginButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent in= new Intent(pa.this,ReporteVentas.class);
                startActivity(in);
                return true;
            }
        });

        settingsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter ();
                if(mBluetoothAdapter != null)
                {
                    if(!mBluetoothAdapter.isEnabled()) {
                        Toast.makeText(getApplicationContext(), "Debe de Encender el Bluetooth para Ingresar a Configuración",
                                Toast.LENGTH_LONG).show();
                        enableBluetooth(pa.this);

                    }
                    // The enable request is answered later in a system dialog, so right after
                    // enableBluetooth this check usually still fails. The settings screen then
                    // opens only on a later tap.
                    if(mBluetoothAdapter.isEnabled()) {
                        Intent in = new Intent(pa.this, ConfigActivity.class);
                        startActivity(in);
                    }
                }
            }
        });
    }
}
