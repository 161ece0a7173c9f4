/*
 * Shows the lottery types stored in tipossorteo and lets the user add new ones through a dialog.
 * loadTypes fills the types list once at start. SorteosAdapter displays that same list, so the
 * dialog's OK handler appends the new record to it and notifies the adapter instead of reloading
 * from the database. A new type gets id max(id)+1, the description and two payouts typed in, a
 * third payout of 0 and no block hour.
 */
package com.lorradex.monazos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.lottery.LotteryDbHelper;
import app.lottery.MixedRecord;
import app.ui.recycler.SorteosAdapter;

import java.util.ArrayList;
import java.util.List;

public class TiposSorteos extends AppCompatActivity {

    FloatingActionButton addButton;
    RecyclerView typesList;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Shared with SorteosAdapter; both the load and the dialog add to this same instance.
     */
    List<MixedRecord> types = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipos_sorteos);
        typesList = (RecyclerView) findViewById(R.id.RV_tiposSorteo);
        addButton = (FloatingActionButton) findViewById(R.id.btn_agrega);
        layoutManager = new LinearLayoutManager(this);
        typesList.setLayoutManager(layoutManager);
        adapter = new SorteosAdapter(this, types);
        typesList.setAdapter(adapter);
        // Runs once per creation; types added later through the dialog are appended in memory
        // rather than reloaded.
        loadTypes();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getApplicationContext());
                // Inflated without a parent because the AlertDialog supplies the container once
                // setView is applied.
                View mView = layoutInflaterAndroid.inflate(R.layout.dialogocreasorteo, null);
                // The builder takes the activity as context because a dialog needs an activity
                // window to attach to.
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(TiposSorteos.this);
                alertDialogBuilderUserInput.setView(mView);
                final EditText userInputDialogEditText = (EditText) mView.findViewById(R.id.txt_nombre);
                final EditText cashInputDialogEditText = (EditText) mView.findViewById(R.id.txt_monto);
                final EditText cash2InputDialogEditText = (EditText) mView.findViewById(R.id.txt_montodos);
                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogBox, int id) {
                                LotteryDbHelper helper = LotteryDbHelper.getInstance(getApplicationContext());
                                // All three fields must be non-blank after trimming; returning
                                // here still closes the dialog, because a positive button
                                // dismisses it on click, and the typed values are lost.
                                if (cashInputDialogEditText.getText().toString().trim().equals("") || cash2InputDialogEditText.getText().toString().trim().equals("") || userInputDialogEditText.getText().toString().trim().equals("")) {
                                    Toast.makeText(getApplicationContext(), "La Descripción o retornos No Puede Estar en Blanco", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                MixedRecord record = new MixedRecord();
                                record.setDescription(userInputDialogEditText.getText().toString());
                                record.setPayout(Integer.parseInt(cashInputDialogEditText.getText().toString()));
                                record.setSecondPayout(Integer.parseInt(cash2InputDialogEditText.getText().toString()));
                                // The subquery picks the next id as max(id)+1, or 1 on an empty
                                // table; ids 1, 2 and 3 give 4. Quotes in the description are
                                // doubled so it stays one SQL literal, the payouts go in as typed,
                                // and the third payout is fixed at 0.
                                helper.executeSql("insert into tipossorteo(id,descripcion,retorno,retornosegundo,retornotercero) " +
                                        "values((Select ifnull(max(id),0)+1 id from tipossorteo),'" + userInputDialogEditText.getText().toString().replace("'", "''") + "'," +
                                        cashInputDialogEditText.getText().toString() + "," + cash2InputDialogEditText.getText().toString() + ",0)");
                                // As in loadTypes, the record takes its new id and the undefined hour.
                                record.setId(Integer.parseInt(helper.queryFirstString("select max(id) from tipossorteo")));
                                record.setBlockHour("No Definida");
                                // Appending to the shared list shows the new type at the end
                                // without querying the table again.
                                types.add(record);
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogBox, int id) {
                                        // cancel dismisses the dialog without touching the
                                        // database or the list.
                                        dialogBox.cancel();
                                    }
                                });
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
            }
        });
    }

    private void loadTypes() {
        LotteryDbHelper helper = LotteryDbHelper.getInstance(getApplicationContext());
        // A null hora_bloqueo shows as 'No Definida'. Columns map in order to id, description, payout,
        // second payout and block hour.
        Cursor c = helper.rawQuery("select id,descripcion,retorno,retornosegundo,ifnull(hora_bloqueo,'No Definida') from tipossorteo");
        if (c.moveToFirst()) {
            do {
                MixedRecord record = new MixedRecord();
                record.setId(c.getInt(0));
                record.setDescription(c.getString(1));
                record.setPayout(c.getInt(2));
                record.setSecondPayout(c.getInt(3));
                record.setBlockHour(c.getString(4));
                types.add(record);
            } while (c.moveToNext());
        }
        // The cursor is closed once every row has been copied into records, so nothing keeps a
        // reference to it.
        c.close();
    }
}
