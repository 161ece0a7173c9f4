/*
 * Lists the bet lines being entered for a ticket. Each row shows its amount, its three numbers and
 * how much was already sold on those same numbers for the draw and date chosen on the hosting
 * screen. The draw spinner and date field are read on every bind, so they need values before rows
 * are drawn. Deleting a row removes the matching BetDetail from the shared list; refresh then
 * recomputes the total label and redraws.
 */
package app.ui.recycler;

import app.lottery.BetDetail;
import app.lottery.LotteryDbHelper;
import app.util.MessageHelper;

import android.content.Context;
import android.database.DatabaseUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorradex.monazos.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NumbersAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * Replaced by the caller's list in the constructor and kept by reference, so the caller sees
     * deletions made here.
     */
    List<BetDetail> numbers = new ArrayList<>();
    MessageHelper helper = new MessageHelper();
    TextView totalLabel;
    EditText dateField;
    Spinner sorteoSpinner;
    String pendingText = "";
    String note = "";

    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
    /**
     * Recomputed from zero by updateTotal; the constructor's value stands only until the first
     * refresh.
     */
    int total = 0;

    private String formatAmount(String valor)
    {
        DecimalFormat decim = new DecimalFormat("###,###",symbols);
        return decim.format(Integer.parseInt(valor));
    }

    /**
     * Sums every BetDetail's monto and shows the total, e.g. 500 and 1000 give "Total a Pagar:
     * ₡1,500". With a null list, nothing is recomputed or shown.
     */
    private void updateTotal()
    {
        if (numbers!=null)
        {
            total=0;
            for (BetDetail detail : numbers)
            {
                total= total + detail.getMonto();
            }

            String strTotal="Total a Pagar: ₡" + formatAmount(String.valueOf(total));
            totalLabel.setText(strTotal);
        }
    }

    public NumbersAdapter(Context context, List<BetDetail> numbers,TextView totalLabel
            ,int total,Spinner sorteoSp,
                          EditText date) {
        this.context = context;
        this.numbers = numbers;
        this.totalLabel = totalLabel;
        this.total=total;
        this.sorteoSpinner = sorteoSp;
        this.dateField =date;
        // updateTotal writes to the view with id lbltotalapagar found in the passed view's
        // hierarchy, which is the passed view itself when it carries that id.
        this.totalLabel = totalLabel.findViewById(R.id.lbltotalapagar);
        EditText fechaS = dateField.findViewById(R.id.txtfecha);
        Spinner spin = sorteoSpinner.findViewById(R.id.spnrtiposorteo);
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only inflateRow's NumberViewHolder.
        NumberViewHolder numbersHolder = (NumberViewHolder) holder;
        bindRow(numbersHolder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent,viewType);
    }


    public class NumberViewHolder extends RecyclerView.ViewHolder {

        public TextView salesLabel;
        public TextView numberLabel;
        public TextView amountLabel;
        public TextView deleteButton;

        public NumberViewHolder(View v) {
            super(v);
            salesLabel = (TextView)v.findViewById(R.id.lbl_ventasnum);
            numberLabel = (TextView)v.findViewById(R.id.lbl_numero);
            amountLabel = (TextView)v.findViewById(R.id.lbl_monto);

            deleteButton=(TextView)v.findViewById(R.id.btn_elimina);
        }
    }

    public NumberViewHolder inflateRow(ViewGroup parent,int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row_recycler_numeros,null);

        return new NumberViewHolder(layoutView);
    }


    /**
     * Runs one database query per bind, so the sales figure reflects the spinner and date when the
     * row is drawn, not when the bet was added.
     */
    public void bindRow(final NumberViewHolder holder, final int position) {

        String mont = String.valueOf(this.numbers.get(position).getMonto());
        holder.amountLabel.setText(String.valueOf(formatAmount(mont)));
        String nume1=String.valueOf(numbers.get(position).getNumero());
        String nume2=String.valueOf(numbers.get(position).getNumeroDos());
        // getRowId supplies the third number here, in the sales query and in the delete match.
        String nume3=String.valueOf(numbers.get(position).getRowId());
        holder.numberLabel.setText(nume1+" "+nume2+" " + nume3);

        LotteryDbHelper mdb = LotteryDbHelper.getInstance(context);

        // The draw type id is the text before the first dash of the selected item, so an item "3"
        // followed by a dash and a name gives "3".
        String[] sorteoId=sorteoSpinner.getSelectedItem().toString().split("-");

        String sorteoSelec = sorteoId[0];

        String numeVentas = String.valueOf(numbers.get(position).getNumero());
        String numeVentasDos = String.valueOf(numbers.get(position).getNumeroDos());

        // Sums amounts on valid ('V') tickets whose three numbers match this row exactly, for the
        // selected draw type, where the draw date formatted as day-month-year equals the date
        // field text quoted by sqlEscapeString. ifnull makes a number with no sales come back as
        // "0".
        String sqlNumVe = "select ifnull(sum(det.monto),0) monto from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo" +
                "\twhere estado='V'   and  enc.id=det.id  and enc.tiposorteo=tipo.id   and " +
                " (det.numero="+numeVentas+" and det.numero_dos="+numeVentasDos+" and det.numero_tres="
                 +String.valueOf(numbers.get(position).getRowId())+")" +
                " and tipo.id="+sorteoSelec+" and strftime('%d-%m-%Y',enc.fechadesorteo)=" +DatabaseUtils.sqlEscapeString(dateField.getText().toString());

        String vnTvntasNu = mdb.queryFirstString(sqlNumVe );
        Double montVenNu = Double.parseDouble(vnTvntasNu);

         // The sales label is written when the spinner has any items or its selected text is not
         // empty.
         if (sorteoSpinner.getCount() !=0||!sorteoSpinner.getSelectedItem().toString().equals(""))
         {
             String ventDePapHelper = "Ventas Del " + nume1+", "+nume2+ " y "+ nume3+ ": " + "₡"
                     + new DecimalFormat("###,###", symbols)
                     .format(montVenNu);
             holder.salesLabel.setText(ventDePapHelper);
         }

        holder.deleteButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {

                // Matches on the three numbers, compared as strings, rather than on position, and
                // removes the first equal entry; any later duplicates stay.
                for (BetDetail betDetail : numbers)
                {

                    String a1 = String.valueOf(betDetail.getNumero());
                    String a2 = String.valueOf(NumbersAdapter.this.numbers.get(position).getNumero());
                    String b1 = String.valueOf(betDetail.getNumeroDos());
                    String b2 = String.valueOf(NumbersAdapter.this.numbers.get(position).getNumeroDos());
                    String c1 = String.valueOf(betDetail.getRowId());
                    String c2 = String.valueOf(NumbersAdapter.this.numbers.get(position).getRowId());

                    if (a1.equals(a2) && b1.equals(b2) && c1.equals(c2))
                    {
                        // Breaking right after remove ends the for-each before its iterator would
                        // notice the change and throw ConcurrentModificationException.
                        numbers.remove(betDetail);
                        break;
                    }
                }

                refresh(numbers);
            }
        });

    }

    /**
     * Recomputes the total before notifyDataSetChanged rebinds the rows, so the label and the list
     * agree after a deletion; it works on the adapter's own list.
     */
    public void refresh(List<BetDetail> data)
    {
        updateTotal();
        notifyDataSetChanged();
    }

}
