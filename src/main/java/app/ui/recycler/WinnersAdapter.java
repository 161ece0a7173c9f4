/*
 * Lists winners as rows showing invoice, client, amount and profit. onCreateViewHolder builds each
 * row through inflateViewHolder, and onBindViewHolder fills it through fillRow from the list given
 * to the constructor. The adapter only displays data and has no listeners.
 */
package app.ui.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorradex.monazos.R;

import app.lottery.FourTextRecord;
import app.util.MessageHelper;

import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class WinnersAdapter extends RecyclerView.Adapter{
    /**
     * The list is held as passed and read at each bind. getItemCount is its current size.
     */
    List<FourTextRecord> winners;
    Context context;

    MessageHelper helper = new MessageHelper();
    String tag = "";
    String lastValue = "";

    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);

    public WinnersAdapter(Context context, List<FourTextRecord> winners){
        this.context = context;
        this.winners = winners;
    }




    /**
     * A single row layout is used for every position. The index here is the view type and is not
     * read.
     */
    public WinnerViewHolder inflateViewHolder(final ViewGroup parent, final int index) {
        //inflamos
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_recycler_ganadores, null);

        //creamos el viewholder
        return new WinnerViewHolder(itemView);
    }


    /**
     * Maps the record's invoice, client, amount and profit to the row's views. String.valueOf turns non-text values into their string form.
     */
    public void fillRow(WinnerViewHolder holder, int position) {

        // Each value comes from the same position, so one row always shows a single record's four
        // fields.
        holder.invoiceText.setText(String.valueOf(winners.get(position).getInvoice()));
       holder.clientText.setText(String.valueOf(winners.get(position).getClient()));
       holder.amountText.setText(String.valueOf(winners.get(position).getAmount()));
        holder.profitText.setText(String.valueOf(winners.get(position).getProfit()));

    }

    @Override
    public int getItemCount() {
        // The row count follows the list's size at the time the RecyclerView asks.
        return winners.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder returns only WinnerViewHolder instances.
        WinnerViewHolder viewHolder = (WinnerViewHolder) holder;


        fillRow(viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    // El ViewHolder contiene la vista y la nombramos
    public class WinnerViewHolder  extends RecyclerView.ViewHolder{

        /**
         * Four labels, one per record field, are resolved once when the holder is built and reused
         * on each rebind.
         */
        public TextView clientText;
        public TextView amountText;
        public TextView profitText;
        public TextView invoiceText;

        public WinnerViewHolder(View itemView) {
            super(itemView);

            // lbl_factu is the invoice label that fillRow fills first.
            invoiceText = (TextView) itemView.findViewById(R.id.lbl_factu);
            clientText = (TextView) itemView.findViewById(R.id.lbl_cliente);
            amountText = (TextView) itemView.findViewById(R.id.lbl_monto);
            profitText = (TextView) itemView.findViewById(R.id.lbl_ganancia);



        }
    }
}
