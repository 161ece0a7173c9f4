/*
 * Edits the restrictions on numbers 0 to 99 for one draw, stored in the numsrestring table. Each
 * list row shows a number with its highest allowed amount, percentage and block mark, and every
 * number that has any row for the draw is checked. A long-press context menu changes the amount or
 * percentage, blocks the number, or deletes its rows, and each action rebuilds the whole list. The
 * draw id is always the text of sorteo_txt before its first "-", and that text comes from the
 * "sorteo" extra.
 */
package com.lorradex.monazos;

import app.lottery.LotteryDbHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class resta extends AppCompatActivity{
    ListView listView;
    TextView sorteo_txt;
    String sorteo = "";

    /**
     * Takes the maximum montopermitido across all rows for the number and draw, with 0 when there
     * are none. For 500 it returns "-monto:500"; for 0 it returns an empty string, so a limit of 0
     * is shown as no limit.
     */
    private String getNum_max_mon_permitidoSQL(String numero, String sorteoId) {
        LotteryDbHelper db= LotteryDbHelper.getInstance(this.getApplicationContext());
        String numMaxMontoPermitido = db.queryFirstString("select ifnull(max(montopermitido),0) from numsrestring where numero='" + numero + "' and sorteo=" + sorteoId);
        if (numMaxMontoPermitido.equals("0")) {
            numMaxMontoPermitido = "";
        } else {
            numMaxMontoPermitido = "-monto:" + numMaxMontoPermitido;
        }
        return numMaxMontoPermitido;
    }

    /**
     * Works like the amount lookup but on porcentaje: 25 gives "-porcentaje:25", and 0 or no rows
     * gives an empty string.
     */
    private String getNum_porcentaje_para_venderSQL(String numero, String sorteoId) {
        LotteryDbHelper db= LotteryDbHelper.getInstance(this.getApplicationContext());
        String numPorcentParaVenderMax = db.queryFirstString("select ifnull(max(porcentaje),0) from numsrestring where numero='" + numero + "' and  sorteo=" + sorteoId);
        if (numPorcentParaVenderMax.equals("0")) {
            numPorcentParaVenderMax = "";
        } else {
            numPorcentParaVenderMax = "-porcentaje:" + numPorcentParaVenderMax;
        }
        return numPorcentParaVenderMax;
    }

    /**
     * Null flags count as 'N', and the maximum is taken as text, so any row flagged 'S' wins over
     * 'N'. Any result other than "N" shows "(Bloqueado)".
     */
    private String getbloquearSQL(String numero, String sorteo) {
        LotteryDbHelper db = LotteryDbHelper.getInstance(this.getApplicationContext());
        String bloquearSQL = db.queryFirstString("select ifnull(max(ifnull(bloquear,'N')),'N') from numsrestring where numero='" + numero + "' and  sorteo=" + sorteo);
        if (bloquearSQL.equals("N")) {
            bloquearSQL = "";
        } else {
            bloquearSQL = "(Bloqueado)";
        }
        return bloquearSQL;
    }
    private void llenaLista(){
        // Element 0 is the draw id: text such as "3-..." gives "3". With an empty text the queries
        // receive an empty id.
        String sorteoParts[] = sorteo_txt.getText().toString().split("-");
        //llenando lista
        ArrayList<String> arrayList=new ArrayList<>();
        // Runs three queries for each of the 100 numbers. For example, 7 with amount 500, no
        // percentage and a block gives the row "7-monto:500(Bloqueado)".
        for (int i = 0; i <= 99; i++) {
            arrayList.add(String.valueOf(i)+getNum_max_mon_permitidoSQL(String.valueOf(i), sorteoParts[0])+ getNum_porcentaje_para_venderSQL(String.valueOf(i), sorteoParts[0]) + getbloquearSQL(String.valueOf(i), sorteoParts[0]));
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(resta.this,android.R.layout.simple_list_item_1,arrayList);
        listView.setAdapter(arrayAdapter);

        //--highlight items already added
        listView.setTextFilterEnabled(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        LotteryDbHelper db = LotteryDbHelper.getInstance(getApplicationContext());
        // Every number with any row for this draw is checked, even a row that holds only a block
        // flag or has all values at zero.
        Cursor c = db.rawQuery("select numero,montopermitido from numsrestring where sorteo=" + sorteoParts[0]);
        int ennumero = listView.getCount();
        if (c.moveToFirst()) {
            do {
                // For each cursor row this scans all 100 items, so checked positions follow from
                // the data rather than from earlier taps.
                for (int i = 0; i < ennumero; i++) {
                    // An item reads as its number, then its amount, percentage and block marks.
                    if (c.getString(0).equals(listView.getAdapter().getItem(i).toString().split("[-(]")[0])) {
                        listView.setItemChecked(i, true);
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int position = info.position;
        String nombreElemento=listView.getAdapter().getItem(position).toString();
        // Splitting on "-" or "(" leaves the bare number first, as in "7-monto:500(Bloqueado)"
        // giving "7"; only finalParts[0] is used afterwards.
        String parts[]=nombreElemento.split("[-(]");

       final String finalParts[] = parts;
        int itemId = item.getItemId();
        // Item ids 0 to 3 match the entries added in onCreateContextMenu.
        if (itemId==0) {
            LayoutInflater li = LayoutInflater.from(resta.this);
            View promptsView = li.inflate(R.layout.dialogoentradamontopermitido, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(resta.this);
            alertDialogBuilder.setView(promptsView);
            final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
            alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    LotteryDbHelper db = LotteryDbHelper.getInstance(getApplicationContext());
                    // The typed amount goes into the SQL unquoted, so it must be numeric text, and
                    // an empty input yields invalid SQL.
                    String sql="insert into numsrestring(sorteo,numero,montopermitido) values(" + sorteo_txt.getText().toString().split("-")[0] + "," + finalParts[0] + "," + userInput.getText().toString().trim() + ")";
                    String sql2= "update numsrestring set montopermitido=" + userInput.getText().toString().trim() + " where sorteo=" + sorteo_txt.getText().toString().split("-")[0] + " and numero=" + finalParts[0];
                    // The insert adds a row, and the update then writes the same amount to every
                    // row for this draw and number, including rows that already existed. The max()
                    // in the lookups reads correctly even when a number has several rows.
                    db.executeSql(sql);
                    db.executeSql(sql2);
                        llenaLista();
                }
            }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        if (itemId==1) {
            LayoutInflater li = LayoutInflater.from(resta.this);
            View promptsView = li.inflate(R.layout.dialogoentradamontopermitido, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(resta.this);
            alertDialogBuilder.setView(promptsView);
            final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
            alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    LotteryDbHelper db = LotteryDbHelper.getInstance(getApplicationContext());
                    // Works like the amount change but writes porcentaje. Rows added for only one
                    // of the two values leave the other null, and the lookups treat null as 0.
                    String sql="insert into numsrestring(sorteo,numero,porcentaje) values(" + sorteo_txt.getText().toString().split("-")[0] + "," + finalParts[0] + "," + userInput.getText().toString().trim() + ")";
                    String sql2= "update numsrestring set porcentaje=" + userInput.getText().toString().trim() + " where sorteo=" + sorteo_txt.getText().toString().split("-")[0] + " and numero=" + finalParts[0];
                    db.executeSql(sql);
                    db.executeSql(sql2);
                    llenaLista();
                }
            }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        if (itemId==2) {
           LotteryDbHelper db= LotteryDbHelper.getInstance(getApplicationContext());
           // Bound arguments with "or ignore" make sure a row exists without failing when one is
           // already there. The update then flags every row for the number, so the list shows
           // "(Bloqueado)".
           db.getWritableDatabase().execSQL("insert or ignore into numsrestring(sorteo,numero) values(?,?)",
                   new Object[]{sorteo_txt.getText().toString().split("-")[0], finalParts[0]});
           db.executeSql("update numsrestring set bloquear='S' where sorteo=" + sorteo_txt.getText().toString().split("-")[0] + " and numero=" + finalParts[0]);
           llenaLista();
        }
        if (itemId==3) {
            LotteryDbHelper db= LotteryDbHelper.getInstance(getApplicationContext());
            // Removes every row for the number in this draw, clearing its amount, percentage and
            // block together, so the rebuilt list shows it unchecked.
            db.executeSql("delete from numsrestring  where sorteo=" + sorteo_txt.getText().toString().split("-")[0] + " and numero=" + finalParts[0]);
            llenaLista();
        }
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restringidos_layout);
        // Pan mode keeps the input dialog visible above the soft keyboard without resizing the
        // list.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        listView = (ListView) findViewById(R.id.listv_restring);
        sorteo_txt = (TextView) findViewById(R.id.txt_sorteo_restring);
        // Registering the list is what makes a long press open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(listView);

        Bundle extras = getIntent().getExtras();
        if (extras!=null){
            sorteo=extras.getString("sorteo");
            sorteo_txt.setText(sorteo);
        }
        // Without a "sorteo" extra the label stays as the layout left it, and the queries use that
        // text's prefix as the draw id.
        llenaLista();
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is offered only for the restrictions list. Each id passed to add is the one
        // that onContextItemSelected tests.
        if (v.getId()==R.id.listv_restring) {
            menu.setHeaderTitle("Opciones: ");
            menu.add(0, 0, 0, "Cambiar Monto");
            menu.add(0, 1, 1, "Cambiar Porcentaje");
            menu.add(0, 2, 2, " Bloquear si excede venta");
            menu.add(0, 3, 3, "Eliminar de Restringidos");
        }
    }
}
