/*
 * Lists the winning bets of one draw date and prints a winners report on a Bluetooth printer. The
 * user picks a date through a date picker, chooses a day or night draw in the spinner and types
 * three drawn numbers. The search runs four SQLite queries, one per bet kind, and turns their rows
 * into FourTextRecord entries in winnerEntries, the list the RecyclerView shows. The search also
 * stores searchedDate and searchedNumber, which the print button hands to PrintReportTask. That
 * task runs off the UI thread, reads configuration and the day's sales from the database, sends
 * the listed winners and the sales, payout and balance totals to the printer as text, and returns
 * a status code that becomes a toast. Printing reads winnerEntries as it stands, so the report
 * holds only what the last search found.
 */
package com.lorradex.monazos;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import app.lottery.FourTextRecord;
import app.lottery.LotteryDbHelper;
import app.printer.BluetoothPrinter;
import app.ui.recycler.WinnersAdapter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReporteGanadores extends AppCompatActivity {
    /**
     * A single printer object for the activity; every print run looks it up, connects, and
     * disconnects it again.
     */
    BluetoothPrinter printer = new BluetoothPrinter();
    /**
     * Captured when the activity is created. It supplies today's date for the date field and the
     * day the date picker opens on.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Rows of the current search, in the order the four queries produced them. The search clears
     * and refills this same list object, and the print task reads it to build the winners section.
     */
    List<FourTextRecord> winnerEntries = new ArrayList<FourTextRecord>();
    /** Date and first number of the last search, which head the printed report; null before any search. */
    String searchedDate, searchedNumber;

    private RecyclerView.Adapter resultsAdapter;
    private RecyclerView.LayoutManager listLayoutManager;
    /**
     * DatePicker reports the month counted from 0, hence the +1 below. Day and month are both
     * zero-padded to two digits so the field holds text in the dd-MM-yyyy form that every query
     * compares against strftime('%d-%m-%Y').
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

            //Para que la primera numero del mes, Asigne un 0. ejemplo 08

            month = month + 1;
            String ayo = String.valueOf(year);
            String mes = String.valueOf(month);
            String dia = String.valueOf(dayOfMonth);

            // Example: day 5 with month index 7 becomes "05" and "08", so the text is "05-08-"
            // followed by the four-digit year. Without the padding, "5-8-…" would never equal
            // strftime output.
            if(String.valueOf(mes).length()==1)
            {
                mes = "0" + String.valueOf(month);
            }
            if(String.valueOf(dia).length()==1)
            {
                dia = "0" + String.valueOf(dayOfMonth);
            }

            // The date field is disabled for typing, so this listener and onCreate are the only
            // writers of its text.
            String fechaFrm =  dia + "-" + mes + "-" + ayo;
            drawDateField.setText(fechaFrm);
        }
    };
    /**
     * Parses the text as an int, then groups thousands with the default locale's separator.
     * "1500000" becomes "1,500,000" where that separator is a comma. Text that is not an int,
     * including a decimal or a value beyond int range, throws NumberFormatException to the caller.
     */
    private String formatAmount(String beforeFormat)
    {
        String afterFormat;
        DecimalFormat formato = new DecimalFormat("###,###");
        afterFormat = formato.format(Integer.parseInt(beforeFormat));

        return afterFormat;
    }
    /**
     * Accepts any text that Long.parseLong takes once it is trimmed: an optional sign followed by
     * digits, within long range. "12" and "-3" pass; "", "1.5" and "1 2" fail.
     */
    private boolean isWholeNumber(String text)
    {
        try {
            Long.parseLong(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    /**
     * Views looked up in onCreate. The click handlers read the three number fields and the date
     * field again on every click, so the values used are those shown at that moment.
     */
    EditText drawDateField;
    EditText firstNumberField;
    EditText secondNumberField;
    EditText thirdNumberField;
    RecyclerView winnersList;
    Spinner drawTypeSpinner;
    ImageButton changeDateButton;
    FloatingActionButton searchButton;
    FloatingActionButton printButton;
    /**
     * Message of the exception that ended the last print run. buildAndPrintReport sets it, and the
     * "error_ef" toast shows it.
     */
    String lastErrorMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte_ganadores);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Pans the window to keep the focused number field visible above the keyboard, rather than
        // resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


        drawDateField = (EditText) findViewById(R.id.txtfecha_RG);
        firstNumberField = (EditText) findViewById(R.id.txtnumero_RG);
        secondNumberField = (EditText) findViewById(R.id.txtnumerodos_RG);
        thirdNumberField = (EditText) findViewById(R.id.txtnumerotres_RG);
        searchButton = (FloatingActionButton) findViewById(R.id.btnbuscar_RG);
        printButton = (FloatingActionButton) findViewById(R.id.btnimprimir_RG);
        winnersList = (RecyclerView) findViewById(R.id.RVjugadas_RG);

        changeDateButton = (ImageButton) findViewById(R.id.btncambiafecha_RG);
        drawTypeSpinner = (Spinner) findViewById(R.id.sprntipossorteo_RG);

        // Blocks typing in the date field, so its text only ever comes from the dd-MM-yyyy
        // formatter below or from the picker listener, both matching the queries' strftime format.
        drawDateField.setEnabled(false);

        // Locale.US keeps the digits ASCII, so today's date matches strftime output in the queries
        // exactly as a picked date does.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        String fechaFrm = sdf.format(calendar.getTime());
        drawDateField.setText(fechaFrm);

        //Inicializar RecyclerView
        listLayoutManager = new LinearLayoutManager(this);
        winnersList.setLayoutManager(listLayoutManager);

        //Adaptador de la lista
        resultsAdapter = new WinnersAdapter(this,winnerEntries);
        // The adapter is given winnerEntries itself. The search then mutates that list in place
        // and calls notifyDataSetChanged instead of creating a new adapter.
        winnersList.setAdapter(resultsAdapter);


        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three numbers must be non-blank whole numbers before any query runs. They
                // are spliced unquoted into the SQL below, so this check keeps each one a numeric
                // literal.
                if(firstNumberField.getText().toString().trim().equals("")||
                        secondNumberField.getText().toString().trim().equals("")||
                        thirdNumberField.getText().toString().trim().equals("")||
                        !isWholeNumber(firstNumberField.getText().toString())||
                        !isWholeNumber(secondNumberField.getText().toString())||
                        !isWholeNumber(thirdNumberField.getText().toString()))
                {
                    Toast.makeText(getApplicationContext(), "Ingrese Los Números Ganadores", Toast.LENGTH_LONG).show();
                }
                else
                {
                    //Borrar todo el contenido de la lista antes de enviar la nueva consulta.
                    winnerEntries.clear();
                    // Saves the searched date and first number for printing. A print started later
                    // uses these values even if the fields have been edited since.
                    searchedDate = drawDateField.getText().toString();
                    searchedNumber = firstNumberField.getText().toString();


                    // One helper instance serves all four queries. Exactly one of the two branches
                    // below assigns the four cursors, chosen by the spinner label.
                    LotteryDbHelper myData = LotteryDbHelper.getInstance(getApplicationContext());
                    Cursor cursorOrden = null;
                    Cursor cursorDesorden = null;
                    Cursor cursorOrdenDesorden = null;
                    Cursor cursorUltimosDos = null;

                    String tipoSorteo;

                    // The spinner label selects the tipossorteo ids. "Dia" uses ids 1 to 4 and
                    // "Noche" uses ids 5 to 8, in the same bet-kind order: exact order, any order,
                    // exact-or-any order, and last two.
                    tipoSorteo = drawTypeSpinner.getSelectedItem().toString();
                    if (tipoSorteo.equals("Dia")) {
                        // Exact order: a bet wins only when numero, numero_dos and numero_tres
                        // equal the three typed numbers in that order, and it is paid at retorno.
                        // Each query joins the header to its detail rows and to the bet type,
                        // keeps only estado 'V', and compares the draw date as dd-MM-yyyy text.
                        // This select returns 8 columns while the others return 10, but columns 1,
                        // 4, 6 and 7 match in all of them.
                        cursorOrden = myData.rawQuery("select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo\t" +
                                "where estado='V' and tipo.id=1 and  enc.id=det.id and enc.tiposorteo=tipo.id and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " " +
                                "and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'");


                        // Any order: one branch per permutation of the three numbers, six in all,
                        // each paid at retorno. UNION drops identical rows, so when numbers repeat
                        // and two permutations coincide, a bet still appears once. Each select ends
                        // with numero_dos and numero_tres, so two plays of one invoice stay apart.
                        cursorDesorden = myData.rawQuery("      select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=2 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=2 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + thirdNumberField.getText().toString() + " and det.numero_tres=" + secondNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=2 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + secondNumberField.getText().toString() + " and det.numero_dos=" + thirdNumberField.getText().toString() + " and det.numero_tres=" + firstNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=2 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + secondNumberField.getText().toString() + " and det.numero_dos=" + firstNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=2 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + thirdNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " and det.numero_tres=" + firstNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=2 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + thirdNumberField.getText().toString() + " and det.numero_dos=" + firstNumberField.getText().toString() + " and det.numero_tres=" + secondNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'");


                        // Exact or any order: the exact order pays retorno, and the other five
                        // permutations pay retornosegundo. With 100 bet, a retorno of 80 and a
                        // retornosegundo of 20, an exact hit gives 8000 and a hit in another order
                        // gives 2000. When drawn numbers repeat, a permutation can give the exact
                        // order again; each of those branches leaves that play to retorno.
                        cursorOrdenDesorden = myData.rawQuery("      select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=3 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=3 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero_dos<>det.numero_tres and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + thirdNumberField.getText().toString() + " and det.numero_tres=" + secondNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=3 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and (det.numero<>det.numero_dos or det.numero_dos<>det.numero_tres) and det.numero=" + secondNumberField.getText().toString() + " and det.numero_dos=" + thirdNumberField.getText().toString() + " and det.numero_tres=" + firstNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=3 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero<>det.numero_dos and det.numero=" + secondNumberField.getText().toString() + " and det.numero_dos=" + firstNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=3 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero<>det.numero_tres and det.numero=" + thirdNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " and det.numero_tres=" + firstNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=3 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and (det.numero<>det.numero_dos or det.numero_dos<>det.numero_tres) and det.numero=" + thirdNumberField.getText().toString() + " and det.numero_dos=" + firstNumberField.getText().toString() + " and det.numero_tres=" + secondNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'");


                        // Last two: both branches need numero_dos and numero_tres to match the
                        // second and third drawn numbers. When numero also matches the first
                        // number, the bet pays retorno; when it differs, it pays retornosegundo.
                        // Drawn 12, 34, 56: a bet 12-34-56 pays retorno, and a bet 40-34-56 with
                        // monto 100 and retornosegundo 15 pays 1500. The = and <> tests keep the
                        // two branches disjoint.
                        cursorUltimosDos = myData.rawQuery("      select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=4 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=4 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero<>" + firstNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'");
                    } else if (tipoSorteo.equals("Noche")) {
                        // The night draw repeats the day queries one for one, with tipo ids 5 to 8
                        // in place of 1 to 4. A change to a day query must be mirrored here.
                        cursorOrden = myData.rawQuery("select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo\t" +
                                "where estado='V' and tipo.id=5 and  enc.id=det.id and enc.tiposorteo=tipo.id and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " " +
                                "and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'");


                        // Night any-order query: the same six permutations as tipo 2, all paid at
                        // retorno.
                        cursorDesorden = myData.rawQuery("      select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=6 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=6 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + thirdNumberField.getText().toString() + " and det.numero_tres=" + secondNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=6 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + secondNumberField.getText().toString() + " and det.numero_dos=" + thirdNumberField.getText().toString() + " and det.numero_tres=" + firstNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=6 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + secondNumberField.getText().toString() + " and det.numero_dos=" + firstNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=6 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + thirdNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString()  + " and det.numero_tres=" + firstNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=6 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + thirdNumberField.getText().toString() + " and det.numero_dos=" + firstNumberField.getText().toString() + " and det.numero_tres=" + secondNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'");


                        // Night exact-or-any-order query: the same guards as tipo 3. The exact
                        // branch pays retorno, and each other permutation pays retornosegundo
                        // unless the repeated numbers make it equal the exact order. Drawn 5, 5,
                        // 9: the permutation second-first-third is again 5-5-9, and its guard
                        // det.numero<>det.numero_dos rejects that bet, so it is listed once at
                        // retorno. The guards are needed because the two branches yield different
                        // ganancia values, so UNION would keep both rows.
                        cursorOrdenDesorden = myData.rawQuery("      select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=7 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=7 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero_dos<>det.numero_tres and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + thirdNumberField.getText().toString() + " and det.numero_tres=" + secondNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=7 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and (det.numero<>det.numero_dos or det.numero_dos<>det.numero_tres) and det.numero=" + secondNumberField.getText().toString() + " and det.numero_dos=" + thirdNumberField.getText().toString() + " and det.numero_tres=" + firstNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=7 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero<>det.numero_dos and det.numero=" + secondNumberField.getText().toString() + " and det.numero_dos=" + firstNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=7 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero<>det.numero_tres and det.numero=" + thirdNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " and det.numero_tres=" + firstNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=7 and enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and (det.numero<>det.numero_dos or det.numero_dos<>det.numero_tres) and det.numero=" + thirdNumberField.getText().toString() + " and det.numero_dos=" + firstNumberField.getText().toString() + " and det.numero_tres=" + secondNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'");


                        // Night last-two query: identical to tipo 4 apart from the id.
                        cursorUltimosDos = myData.rawQuery("      select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retorno,det.monto*tipo.retorno ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=8 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero=" + firstNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'" +
                                "union select enc.fechadesorteo,enc.cliente,det.numero,tipo.descripcion,det.monto,tipo.retornosegundo,det.monto*tipo.retornosegundo ganancia,enc.id factura,det.numero_dos,det.numero_tres from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo where estado='V' and tipo.id=8 and " +
                                "enc.id=det.id and enc.tiposorteo=tipo.id " +
                                "and det.numero<>" + firstNumberField.getText().toString() + " and det.numero_dos=" + secondNumberField.getText().toString() + " and det.numero_tres=" + thirdNumberField.getText().toString() + " and strftime('%d-%m-%Y',enc.fechadesorteo)='" + drawDateField.getText().toString() + "'");
                    }


                    // Each cursor is read in turn. moveToFirst returns false on an empty result,
                    // so a bet kind without winners adds nothing. The list order is exact, any
                    // order, exact-or-any, then last two.
                    if (cursorOrden.moveToFirst()) {
                        do {
                            FourTextRecord elementModel = new FourTextRecord();
                            // Column 7 is the invoice id (enc.id) and column 1 the client. The
                            // label in parentheses names the bet kind, because the same invoice
                            // can appear under several kinds.
                            elementModel.setInvoice( "Factura: " + cursorOrden.getString(7) + "(orden)");
                            elementModel.setClient("-" + cursorOrden.getString(1));
                            elementModel.setAmount("Monto: ₡"+formatAmount(cursorOrden.getString(4)));
                            // Profit is stored unformatted because the print task adds the profits
                            // up with Integer.parseInt. Grouping separators here would make that
                            // parse throw.
                            elementModel.setProfit(cursorOrden.getString(6));
                            winnerEntries.add(elementModel);
                        } while (cursorOrden.moveToNext());
                    }

                    // Any-order rows are labelled "(desorden)"; columns are read at the same
                    // indices as for the exact-order cursor.
                    if (cursorDesorden.moveToFirst()) {
                        do {
                            FourTextRecord elementModel = new FourTextRecord();
                            elementModel.setInvoice( "Factura: " + cursorDesorden.getString(7) + "(desorden)");
                            elementModel.setClient("-" + cursorDesorden.getString(1));
                            elementModel.setAmount("Monto: ₡"+formatAmount(cursorDesorden.getString(4)));
                            elementModel.setProfit(cursorDesorden.getString(6));
                            winnerEntries.add(elementModel);
                        } while (cursorDesorden.moveToNext());
                    }

                    // Exact-or-any rows carry either retorno or retornosegundo winnings in column
                    // 6, depending on which branch matched.
                    if (cursorOrdenDesorden.moveToFirst()) {
                        do {
                            FourTextRecord elementModel = new FourTextRecord();
                            elementModel.setInvoice( "Factura: " + cursorOrdenDesorden.getString(7) + "(orden-desorden)");
                            elementModel.setClient("-" + cursorOrdenDesorden.getString(1));
                            elementModel.setAmount("Monto: ₡"+formatAmount(cursorOrdenDesorden.getString(4)));
                            elementModel.setProfit(cursorOrdenDesorden.getString(6));
                            winnerEntries.add(elementModel);
                        } while (cursorOrdenDesorden.moveToNext());
                    }

                    // Last-two rows, from either the full-match branch or the last-two-only
                    // branch.
                    if (cursorUltimosDos.moveToFirst()) {
                        do {
                            FourTextRecord elementModel = new FourTextRecord();
                            elementModel.setInvoice( "Factura: " + cursorUltimosDos.getString(7) + "(orden-últimos dos)");
                            elementModel.setClient("-" + cursorUltimosDos.getString(1));
                            elementModel.setAmount("Monto: ₡"+formatAmount(cursorUltimosDos.getString(4)));
                            elementModel.setProfit(cursorUltimosDos.getString(6));
                            winnerEntries.add(elementModel);
                        } while (cursorUltimosDos.moveToNext());
                    }
                    // All four cursors are closed only after every row has been copied into
                    // winnerEntries.
                    cursorOrden.close();
                    cursorDesorden.close();
                    cursorOrdenDesorden.close();
                    cursorUltimosDos.close();

                    // Redraws the list from the refilled winnerEntries. A search with no winners
                    // leaves it empty and shows an empty list.
                    resultsAdapter.notifyDataSetChanged();
                }
            }
        });

        changeDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 1111 is the id that onCreateDialog maps to the date picker. Activity-managed
                // dialogs are created on the first request and reused after that.
                showDialog(1111);
            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first number is required here, because the report prints only that
                // number. The three-number check applies just to searching.
                if(firstNumberField.getText().toString().trim().equals("") )
                {
                    Toast.makeText(getApplicationContext(), "Ingrese El Número Ganador", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The array is passed as the task's whole params array; buildAndPrintReport
                    // reads the date from index 1 and the number from index 2. They are those of
                    // the listed search, or the typed ones before any search.
                    new PrintReportTask().execute(new String[]{"todos",searchedDate != null ? searchedDate : drawDateField.getText().toString(),searchedNumber != null ? searchedNumber : firstNumberField.getText().toString()});
                }
            }
        });
    }

    /**
     * Prints the report in the background. onPreExecute shows a blocking progress dialog,
     * doInBackground builds and sends the text, and onPostExecute dismisses the dialog and shows a
     * toast for the returned code.
     */
    class PrintReportTask extends AsyncTask {
        /**
         * Date and number heading the report, copied from the params at the start of each run.
         */
        String drawDate;
        String drawNumber;
        /**
         * Created along with the task on the UI thread. onPreExecute shows it and onResult
         * dismisses it.
         */
        ProgressDialog progressDialog = new ProgressDialog(ReporteGanadores.this);

        /**
         * Pads the text on the left to roughly centre it in the given width, using padding+1
         * spaces. Width 31 with an 11-character name gives padding 10, so 11 spaces come before
         * it. Text longer than the width has a negative or zero padding after integer division and
         * gets at most one space.
         */
        private String padCentered(String text, int width) {
            int padding = (width - text.length()) / 2;
            String result = "";
            for (int i = 0; i <= padding; i++) {
                result += " ";
            }
            return result + text;
        }
        /**
         * Turns a status code into a toast. The checks are independent, and a code that matches
         * none of them shows nothing.
         */
        private void showResultToast(String resultCode)
        {
            if (resultCode.equals("ok")){
                Toast.makeText(getApplicationContext(),"Impresion Realizada Exitosamente.", Toast.LENGTH_LONG).show();
            }
            if (resultCode.equals("error_db")){
                Toast.makeText(getApplicationContext(),"Error al Insertar en Base de Datos.", Toast.LENGTH_LONG).show();
            }
            if (resultCode.equals("error_ei")){
                Toast.makeText(getApplicationContext(),"No se Encuentra la Impresora.", Toast.LENGTH_LONG).show();
            }
            if (resultCode.equals("error_ba")){
                Toast.makeText(getApplicationContext(),"Debe de Encender el Bluetooth y/o configurar una Impresora Disponible", Toast.LENGTH_LONG).show();
            }
            if(resultCode.equals("error_ef"))
            {
                Toast.makeText(getApplicationContext(),"Error en Facturacion: " + lastErrorMessage, Toast.LENGTH_LONG).show();
            }
        }
        /**
         * Returns one of four codes: "ok" once the text is sent, "error_ba" when no paired printer
         * is found, "error_ei" when the connection fails, and "error_ef" for any exception,
         * including database or number-parsing failures. Params index 1 is the date and index 2
         * the number.
         */
        protected String buildAndPrintReport(String... params) {
            drawDate = params[1];
            drawNumber = params[2];

            try {
                // The printer must first be found among paired devices and then connected. Only
                // then are the database reads done, so a missing printer fails before any query
                // runs.
                if (printer.findPairedPrinter(ReporteGanadores.this)) {
                    if (printer.connect(ReporteGanadores.this)) {
                        int totalSalesForDay = 0;

                        LotteryDbHelper dbHelper = LotteryDbHelper.getInstance(getApplicationContext());


                        // The 'negocio' configuration value becomes the centred heading of the
                        // report.
                        String businessName = dbHelper.queryFirstString("Select  parametros  from configuracion where descripcion='negocio'");

                        // Sums monto over every detail row with estado 'V' on the date, across all
                        // draw types and not only the searched one. ifnull turns a day without
                        // sales into 0, so parseInt always receives a number.
                        String queryTotalSalesForDay = "SELECT ifnull(sum(det.monto),0) monto  FROM ventatiemposenc enc,ventatiemposdet det,tipossorteo tipo where enc.id=det.id and enc.tiposorteo=tipo.id and estado='V' and strftime('%d-%m-%Y',fechadesorteo)='" + drawDate + "'";
                        totalSalesForDay = Integer.parseInt(dbHelper.queryFirstString(queryTotalSalesForDay));

                        // Lines end in "\r" unless the 'nuevalinea' setting is "nueva", in which
                        // case they end in "\n".
                        String newLineSetting = dbHelper.queryFirstString("Select  parametros  from configuracion where descripcion='nuevalinea'");
                        String nl = "\r";
                        if (newLineSetting.equals("nueva")) {
                            nl = "\n";
                        }

                        // A 58mm printer gets 32-character rules and a centring width of 31. Any
                        // other value keeps the 48-character rules and a width of 47.
                        String printerType = dbHelper.queryFirstString("Select  parametros  from configuracion where descripcion='tipo_impresora'");
                        String lineSpace = "------------------------------------------------";
                        String lineDoubleSpace = "================================================";
                        int centerSpaceSize = 47;

                        if (printerType.equals("58mm")) {
                            lineSpace = "--------------------------------";
                            lineDoubleSpace = "================================";
                            centerSpaceSize = 31;
                        }

                        // Header: rule, centred business name, rule, title, date, and drawn
                        // number.
                        String report = lineSpace + nl;
                        report += padCentered(businessName, centerSpaceSize) + nl; //Centra el nombre.
                        report += lineSpace + nl;
                        report += "REPORTE DE GANADORES" + nl;
                        report += "FECHA: " + drawDate + nl;

                        // A one-digit number is shown with a leading zero, so "7" prints as "07".
                        // Longer text prints as typed.
                        report += "NUMERO: " + (drawNumber.length() == 1 ? "0" + drawNumber : drawNumber) + nl;
                        report += lineDoubleSpace + nl;
                        int totalEarnings = 0;

                        // Each listed winner prints four lines: invoice with bet kind, client,
                        // formatted amount, and raw profit.
                        if (!winnerEntries.isEmpty()) {
                            for (FourTextRecord winnerEntry : winnerEntries) {
                                report += winnerEntry.getInvoice() + nl;
                                report += "Cliente: " + winnerEntry.getClient() + nl;
                                report += winnerEntry.getAmount() + nl;

                                report += "Ganancia: " + winnerEntry.getProfit() + nl;
                                // Each profit must parse as an int, or the exception turns
                                // the whole print into "error_ef".
                                totalEarnings += Integer.parseInt(winnerEntry.getProfit());
                            }
                        }

                        // Based on the profit total rather than the list size, so winners whose
                        // profits add up to 0 also print "No hay Ganadores.".
                        if (totalEarnings == 0) {
                            report += nl;
                            report += "No hay Ganadores." + nl;
                            report += nl;
                        }


                        report += lineDoubleSpace + nl;
                        // Both totals go through formatAmount and so get thousands grouping,
                        // whereas the per-winner profits above print unformatted.
                        report += "TOTAL DE VENTAS: " + formatAmount(String.valueOf(totalSalesForDay)) + " " + nl;


                        report += "TOTAL A PAGAR: " +formatAmount(String.valueOf(totalEarnings))  + " " + nl;

                        //Calcular ganancias


                        if (totalSalesForDay >= totalEarnings) {
                            // Sales at least equal to payouts print as GANANCIA, otherwise
                            // PERDIDA, and either way the difference is positive. Sales of 50000
                            // against payouts of 8000 print "GANANCIA: 50,000" minus 8,000, that
                            // is "42,000".
                            report += "GANANCIA: " + formatAmount(String.valueOf(totalSalesForDay - totalEarnings)) + " " + nl;

                        } else {
                            report += "PERDIDA: " + formatAmount(String.valueOf(totalEarnings - totalSalesForDay)) + " " + nl;
                        }

                        // Four line endings follow the totals, after the last printed line.
                        report += nl;
                        report += nl;
                        report += nl;
                        report += nl;


                        // The whole report is sent as one string.
                        printer.printText(report, ReporteGanadores.this);
                        // The status is returned only after the text has been sent. A failure
                        // after connecting disconnects in the catch below.
                        printer.disconnect();

                        return "ok";
                    } else {
                        // A paired printer was found but the connection failed; disconnect is not
                        // called on this path.
                        return "error_ei";
                    }
                } else {
                    // No paired printer was found.
                    return "error_ba";
                }
            } catch (Exception e) {
                // Any exception after the lookup lands here. The printer is disconnected and the
                // message is kept for the "error_ef" toast, which runs later on the UI thread.
                printer.disconnect();
                lastErrorMessage = e.getMessage();
                return "error_ef";
            }
        }

        /**
         * Runs on the UI thread from onPostExecute. It dismisses the dialog before the toast so
         * the result is visible, and logs the code.
         */
        protected void onResult(String result) {
            progressDialog.dismiss();
            Log.e("onPostExecute=", "" + result);
            showResultToast(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because execute received a String[] that became the params array
            // unchanged. Calling execute with separate arguments of another array type would make
            // this cast throw ClassCastException.
            return buildAndPrintReport((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // buildAndPrintReport always returns a String, so the cast cannot fail.
            onResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle("         Imprimiendo");
            progressDialog.setMessage("Enviando datos a Impresora....");
            progressDialog.setIcon(R.mipmap.imprimir);
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot close the dialog while printing; only onResult
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    /**
     * Creates the activity-managed dialog requested by showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        switch(id)
        {
            case 1111:

                int ano = calendar.get(Calendar.YEAR);
                int dia = calendar.get(Calendar.DAY_OF_MONTH);
                int mes = calendar.get(Calendar.MONTH);

                // Opens on the date held by calendar, with its 0-based month, and reports the
                // chosen date through dateSetListener.
                return new DatePickerDialog(this,dateSetListener,ano, mes,dia);
        }

        // No dialog exists for any other id.
        return null;
    }

}
