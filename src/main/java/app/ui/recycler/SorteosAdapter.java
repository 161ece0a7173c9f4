/*
 * Shows lottery draw types as editable rows and writes each row's edits both to the local database
 * and to the shared draws list. Each row shows a draw's id, name, two payouts and block hour, and
 * its listeners open dialogs to delete the draw, open the restrictions screen, set the block hour
 * behind a password prompt, or change either payout. Every change first runs SQL on the
 * tipossorteo table, then updates the matching MixedRecord, then calls notifyDataSetChanged so the
 * rows redraw from the list. The RecyclerView calls onCreateViewHolder and onBindViewHolder, which
 * hand off to inflateViewHolder and bindDraw.
 */
package app.ui.recycler;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorradex.monazos.R;
import com.lorradex.monazos.resta;

import app.lottery.LotteryDbHelper;
import app.lottery.MixedRecord;
import app.util.MessageHelper;

import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SorteosAdapter extends RecyclerView.Adapter{
    /**
     * The caller's list is stored as given, so removals in deleteDraw and setter calls in the
     * dialogs change the same list the caller holds, and getItemCount follows them.
     */
    List<MixedRecord> draws;
    /**
     * Used for every dialog, Toast, database lookup and activity launch, so it must stay valid
     * while rows can be clicked.
     */
    Context context;

    MessageHelper helper = new MessageHelper();
    String tag = "";
    String note = "";

    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);

    public SorteosAdapter(Context context, List<MixedRecord> draws){
        this.context = context;
        this.draws = draws;
    }

    /**
     * Deletes a draw only if no sales rows reference it. It counts ventatiemposenc rows whose
     * tiposorteo equals the id. If the count is above zero, it shows a Toast and changes nothing.
     * Otherwise it deletes the tipossorteo row and removes the matching record from draws. It does
     * not notify the adapter itself; the caller does.
     */
    private void deleteDraw(String id) {
        LotteryDbHelper storeDb = LotteryDbHelper.getInstance(context);
        // The first column of the count query comes back as text and is parsed to an int. For
        // example, a draw with 3 sales rows gives "3" and 3, so it is refused.
        int totaldatos = Integer.parseInt(storeDb.queryFirstString("select ifnull(count(*),0) from ventatiemposenc where tiposorteo=" + id));

                if (totaldatos > 0) {
                    Toast.makeText(context, "El sorteo ya registra ventas, no se puede eliminar.", Toast.LENGTH_LONG).show();
                } else {
                    storeDb.executeSql("delete from  tipossorteo where id=" + id);
                    // Ids are compared as strings because the id arrives as a String. The break
                    // ends the loop right after the first match is removed, so at most one record
                    // is dropped.
                    for (MixedRecord draw : draws) {
                        if (String.valueOf(draw.getId()).equals(id)) {
                            draws.remove(draw);
                            break;
                        }
                    }
                }

    }



    /**
     * The index argument here is the view type from onCreateViewHolder, and it is not used. Every
     * row uses the same layout.
     */
    public DrawViewHolder inflateViewHolder(final ViewGroup parent, final int index) {
        //inflamos
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_recycler_sorteos, null);

        //creamos el viewholder
        return new DrawViewHolder(itemView);
    }

    /**
     * Fills one row and attaches fresh listeners each time it runs. Each listener reads
     * draws.get(index) when clicked, so it acts on the record at the position this row was last
     * bound to.
     */
    public void bindDraw(final DrawViewHolder holder, final int index) {

        // String.valueOf turns the id and the payout values into text. The name gets the same
        // treatment.
        holder.idText.setText(String.valueOf(draws.get(index).getId()));
       holder.nameText.setText(String.valueOf(draws.get(index).getDescription()));
       holder.returnText.setText(String.valueOf(draws.get(index).getPayout()));
        holder.secondReturnText.setText(String.valueOf(draws.get(index).getSecondPayout()));
        // An undefined hour ('No Definida') shows the prompt to set one. Otherwise the stored value
        // follows the label.
        holder.blockHourText.setText(( String.valueOf(draws.get(index).getBlockHour()).equals("No Definida") ? "Establecer Hora Permitida" : "Hora permitida: " + draws.get(index).getBlockHour() ) );

        // Deletion needs a yes/no confirmation. Only "SI" goes on to deleteDraw, and "NO" just
        // dismisses the dialog.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With setCancelable(false), a back press or an outside tap does not close the
                // dialog, so one of the two buttons must be chosen.
                new AlertDialog.Builder(context)
                        .setMessage("Esta Seguro que desea Eliminar El Sorteo?")
                        .setCancelable(false)
                        .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The id is read at confirmation time from the bound index, not
                                // when the button was first drawn.
                                String idsorteo = String.valueOf(draws.get(index).getId());
                                deleteDraw(idsorteo);
                                // Runs whether or not the delete was refused. Rebinding all rows
                                // also gives every row's listeners up-to-date indexes after a
                                // removal.
                                SorteosAdapter.this.notifyDataSetChanged();

                            }
                        })
                        .setNegativeButton("NO", null)
                        .show();
            }
        });

        // Opens the resta activity for this draw so its restrictions can be managed there.
        holder.restrictButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //hacemos el llamado a la interfaz
                String idsorteo = String.valueOf(draws.get(index).getId());
                String nombre = String.valueOf(draws.get(index).getDescription());
                Intent intent = new Intent(context, resta.class);
                // The "sorteo" extra joins id and name with a hyphen. For example, id 4 named
                // "Noche" is sent as "4-Noche".
                intent.putExtra("sorteo", idsorteo + "-" + nombre);
                context.startActivity(intent);
            }

        });

        // Editing the block hour takes two steps: a password dialog, then a time picker. Only a
        // matching password reaches the picker.
        holder.blockHourText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                LayoutInflater li = LayoutInflater.from(context);
                View promptsView = li.inflate(R.layout.dialogoentrada_contrasenia, null);
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                alertDialogBuilder.setView(promptsView);
                // The input field comes from the inflated prompt layout, not from the row, so each
                // click gets a new field.
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

                final String idsorteo = String.valueOf(draws.get(index).getId());
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The entry is trimmed before the comparison, so spaces
                                        // around it are ignored. Any other text leads to the
                                        // invalid-password Toast.
                                        if (userInput.getText().toString().trim().equals("PASSWORD_PLACEHOLDER")) {
                                            Calendar now = Calendar.getInstance();
                                            int h = now.get(Calendar.HOUR_OF_DAY);
                                            int m = now.get(Calendar.MINUTE);
                                            // The picker opens at the device's current hour and
                                            // minute, and the final true asks for a 24-hour clock.
                                            TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                                                @Override
                                                public void onTimeSet(TimePicker view, int h, int m) {

                                                    // These h and m are the picked values and hide the
                                                    // outer ones. They are joined without zero padding,
                                                    // so 09:05 becomes "9:5".
                                                    holder.blockHourText.setText("Hora permitida: " + h + ":" + m);
                                                    LotteryDbHelper db = LotteryDbHelper.getInstance(context);
                                                    // The same unpadded "h:m" text is saved in
                                                    // hora_bloqueo for this draw's id.
                                                    db.executeSql("update tipossorteo set hora_bloqueo='" + h + ":" + m + "' where id=" + idsorteo);
                                                    // The record gets the same value, so the rebind
                                                    // after notifyDataSetChanged shows what was saved
                                                    // and not the old hour.
                                                    draws.get(index).setBlockHour(h + ":" + m);
                                                    SorteosAdapter.this.notifyDataSetChanged();
                                                }
                                            }, h, m, true);
                                            timePickerDialog.setTitle("Eliga un Hora");
                                            timePickerDialog.show();
                                        } else {
                                            Toast.makeText(context, "Contraseña Inválida", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                        .setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog

                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        });

        // Tapping the first payout opens a numeric prompt that replaces retorno for this draw.
        holder.returnText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                LayoutInflater li = LayoutInflater.from(context);
                View promptsView = li.inflate(R.layout.dialogoentradanumeros, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final String idsorteo = String.valueOf(draws.get(index).getId());
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        LotteryDbHelper db = LotteryDbHelper.getInstance(context);

                                        // A blank or whitespace-only entry is refused with a
                                        // Toast, and nothing is written.
                                        if (!userInput.getText().toString().trim().equals("")) {
                                            // only a parsed number goes into the statement
                                            int amount = Integer.parseInt(userInput.getText().toString());
                                            // Updates retorno for this draw. The list's payout is
                                            // then set to the same number so the row redraws with
                                            // it.
                                            String sql = "update tipossorteo set retorno=" + amount + " where id=" + idsorteo;

                                            // Changes are made in order: the database first, then
                                            // a Toast echoing the typed text, then the record's
                                            // payout from the same text, then a redraw.
                                            db.executeSql(sql);
                                            Toast.makeText(context, "Se Cambio el monto de retorno a :" + userInput.getText(), Toast.LENGTH_LONG).show();
                                            draws.get(index).setPayout(Integer.parseInt(userInput.getText().toString()));
                                            SorteosAdapter.this.notifyDataSetChanged();

                                        } else {

                                            Toast.makeText(context, "El Monto No Puede Estar en Blanco", Toast.LENGTH_LONG).show();
                                        }


                                    }
                                })
                        .setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        // The second payout's prompt follows the first payout's prompt, using its own column and
        // setter.
        holder.secondReturnText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                LayoutInflater li = LayoutInflater.from(context);
                View promptsView = li.inflate(R.layout.dialogoentradanumeros, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final String idsorteo = String.valueOf(draws.get(index).getId());
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        LotteryDbHelper db = LotteryDbHelper.getInstance(context);

                                        if (!userInput.getText().toString().trim().equals("")) {
                                            // only a parsed number goes into the statement
                                            int amount = Integer.parseInt(userInput.getText().toString());
                                            // Same flow as the first return, but writes
                                            // retornosegundo and the second payout.
                                            String sql = "update tipossorteo set retornosegundo=" + amount + " where id=" + idsorteo;

                                            db.executeSql(sql);
                                            Toast.makeText(context, "Se Cambio el monto de retorno dos a :" + userInput.getText(), Toast.LENGTH_LONG).show();
                                            // The record is updated after the database write, so
                                            // the redraw shows the second payout that was just
                                            // stored.
                                            draws.get(index).setSecondPayout(Integer.parseInt(userInput.getText().toString()));
                                            SorteosAdapter.this.notifyDataSetChanged();

                                        } else {

                                            Toast.makeText(context, "El Monto No Puede Estar en Blanco", Toast.LENGTH_LONG).show();
                                        }

                                    }
                                })
                        .setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * The count is read live from draws, so a removal in deleteDraw shrinks the list once the
     * adapter is notified.
     */
    @Override
    public int getItemCount() {
        return draws.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only ever builds DrawViewHolder instances.
        DrawViewHolder viewHolder = (DrawViewHolder) holder;


        bindDraw(viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type i is passed along but every row is built the same way.
        return inflateViewHolder(viewGroup, i);
    }

    // El ViewHolder contiene la vista y la nombramos
    public class DrawViewHolder extends RecyclerView.ViewHolder{

        /**
         * The views are looked up once per holder and reused each time the row is rebound, so
         * bindDraw never calls findViewById.
         */
        public TextView idText;
        public  TextView nameText;
        public TextView returnText;
        public  TextView secondReturnText;
        public Button deleteButton;
        public  Button restrictButton;
        /**
         * This field is both the display and the tap target for the block-hour edit flow.
         */
        public  TextView blockHourText;

        public DrawViewHolder(View itemView) {
            super(itemView);

            idText = (TextView) itemView.findViewById(R.id.lbl_idsorteo);
            nameText = (TextView) itemView.findViewById(R.id.lbl_nombre);
            returnText = (TextView) itemView.findViewById(R.id.lbl_retorno);
            secondReturnText = (TextView) itemView.findViewById(R.id.lbl_retornodos);
            deleteButton = (Button) itemView.findViewById(R.id.btn_elimina);
            restrictButton = (Button) itemView.findViewById(R.id.btn_restringidos);
            blockHourText = (TextView) itemView.findViewById(R.id.txt_hora_bloqueo);


        }
    }
}
