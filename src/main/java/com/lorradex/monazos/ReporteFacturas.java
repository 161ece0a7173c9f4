/*
 * Lists the sale headers stored in ventatiemposenc for one draw date and one lottery type,
 * narrowed by a client name fragment. A change to the date field, the client field or the type
 * spinner calls loadReport, which clears the shared rows list and refills it from SQLite.
 * InvoiceAdapter was built over that same list object, so the list has to be cleared and refilled,
 * not replaced, for the screen to follow it. The date can only be changed through a
 * DatePickerDialog and is kept as dd-MM-yyyy text, the same form the query produces from
 * fechadesorteo with strftime.
 */
package com.lorradex.monazos;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import app.lottery.FiveTextRecord;
import app.lottery.LotteryDbHelper;
import app.printer.BluetoothPrinter;
import app.ui.recycler.InvoiceAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReporteFacturas extends AppCompatActivity {

    EditText dateEditText, clientEditText;
    ImageButton dateButton;
    RecyclerView recyclerView;
    Spinner lotterySpinner;
    BluetoothPrinter printer = new BluetoothPrinter();
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Supplies today's date for the field and the picker's first position; picked dates never
     * write back into it.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Owned by this activity and shared with InvoiceAdapter; loadReport only mutates it in place.
     */
    List<FiveTextRecord> rows = new ArrayList<>();
    String selectedType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte_facturas);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        dateEditText = (EditText) findViewById(R.id.txtfecha_RF);
        clientEditText = (EditText) findViewById(R.id.txtcliente_RF);
        recyclerView = (RecyclerView) findViewById(R.id.RVjugadas_RF);
        lotterySpinner = (Spinner) findViewById(R.id.sprntipossorteo_RF);
        dateButton = (ImageButton) findViewById(R.id.btncambiafecha_RF);
        // Disabled so the user cannot type a date; only the picker's onDateSet changes this text.
        dateEditText.setEnabled(false);
        // Locale.US keeps the digits ASCII so the text matches strftime('%d-%m-%Y') in the query
        // exactly.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        String fecha = sdf.format(calendar.getTime());
        // This text is set before the watchers are added below, so it does not trigger a load by
        // itself.
        dateEditText.setText(fecha);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new InvoiceAdapter(this, rows);
        recyclerView.setAdapter(adapter);
        LotteryDbHelper helper = LotteryDbHelper.getInstance(getApplicationContext());
        // Each spinner entry reads "id-descripcion(Retorno:n)"; loadReport splits on '-' and takes
        // only the first piece, so "3-Noche(Retorno:80)" yields id 3 even if the description has a
        // dash in it.
        Cursor c = helper.rawQuery("select id,descripcion||'(Retorno:'||retorno||')' from tipossorteo");
        ArrayList<String> lottiers = new ArrayList<>();
        // With no types the spinner never gets an adapter, its count stays 0, and loadReport only
        // shows its toast.
        if (c.moveToFirst()) {
            do {
                lottiers.add(c.getInt(0) + "-" + c.getString(1));
            } while (c.moveToNext());
            ArrayAdapter<String> adapterAge = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lottiers);
            adapterAge.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lotterySpinner.setAdapter(adapterAge);
        }
        c.close();
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showDialog keeps the managed dialog once onCreateDialog has built it, so the
                // picker is created from the calendar once and then reused.
                showDialog(1111);
            }
        });
        dateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so each typed character re-queries the database.
                loadReport();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clientEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loadReport();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        lotterySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                loadReport();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        DatePickerDialog datePickerDialog = null;
        switch (id) {
            case 1111:
                // The picker opens on the calendar field's date, which is the day the activity was
                // created.
                int year = calendar.get(Calendar.YEAR);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                datePickerDialog = new DatePickerDialog(this, dateListener, year, month, day);
                break;
        }
        // Any id other than 1111 returns null, and no dialog is shown.
        return datePickerDialog;
    }

    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Picker months are zero-based; format as dd-MM-yyyy
            month = month + 1;
            String yearStr = String.valueOf(year), monthStr, dayStr;
            // Pads to two digits: picker month 2 becomes 3 and then "03", while day 15 stays "15",
            // giving for example "15-03-" followed by the year.
            if (String.valueOf(month).length() == 1) {
                monthStr = "0" + String.valueOf(month);
            } else {
                monthStr = String.valueOf(month);
            }
            if (String.valueOf(day).length() == 1) {
                dayStr = "0" + String.valueOf(day);
            } else {
                dayStr = String.valueOf(day);
            }
            String date = dayStr + "-" + monthStr + "-" + yearStr;
            // Setting the text fires the date watcher, which reloads the report for the new day.
            dateEditText.setText(date);
        }
    };

    private void loadReport() {
        // Without any type selected there is no id to filter by, so the method stops before
        // touching rows.
        if (lotterySpinner.getCount() == 0) {
            Toast.makeText(getApplicationContext(), "No ha Configurado Ningún Tipo de Sorteo", Toast.LENGTH_LONG).show();
            return;
        }
        // Cleared first so each load replaces the previous result instead of appending to it.
        rows.clear();
        LotteryDbHelper helper = LotteryDbHelper.getInstance(getApplicationContext());
        String sorteo = lotterySpinner.getSelectedItem().toString();
        String[] items = sorteo.split("-");
        // Matches the date text exactly and the type id taken from the spinner entry, then keeps
        // rows whose upper-cased client contains the trimmed, upper-cased filter anywhere; an
        // empty filter matches every client. Single quotes are doubled to stay inside the SQL
        // literal, as "o'neil" becomes "O''NEIL". Newest ids come first.
        String query = "SELECT enc.id||'-'||enc.cliente cliente,tipo.descripcion,enc.monto,enc.id,enc.estado " +
                " FROM ventatiemposenc enc,tipossorteo tipo where enc.tiposorteo=tipo.id " +
                " and (strftime('%d-%m-%Y',enc.fechadesorteo)='" + dateEditText.getText().toString()
                + "' and enc.tiposorteo=" + items[0] + ") and upper(cliente) like'%" +
                clientEditText.getText().toString().trim().toUpperCase().replace("'", "''") + "%' order by enc.id desc";
        Cursor c = helper.rawQuery(query);
        if (c.moveToFirst()) {
            do {
                FiveTextRecord row = new FiveTextRecord();
                // The first column joins id and client, so a label reads like "42-JUAN" for id 42.
                row.setInvoiceLabel(c.getString(0));
                row.setDrawLabel("(" + c.getString(1) + ")");
                row.setAmount(c.getString(2));
                row.setInvoiceId(c.getString(3));
                row.setStatus(c.getString(4));
                rows.add(row);
            } while (c.moveToNext());
        }
        // Refreshes the list view here, so a reload from any of the three listeners is drawn even
        // without their own notify calls.
        adapter.notifyDataSetChanged();
        c.getCount();
        c.close();
    }

}
