/*
 * Lists sales as rows, each showing three numbers and an amount. onCreateViewHolder inflates one
 * row layout through inflateViewHolder, and onBindViewHolder fills it through bindSale from the
 * sales list given to the constructor.
 */
package app.ui.recycler;

import app.lottery.AltTextRecord;
import app.util.MessageHelper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorradex.monazos.R;

import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class VentasAdapter extends RecyclerView.Adapter{
    /**
     * The caller's list is kept as passed, and each bind reads from it. getItemCount is its
     * current size.
     */
    List<AltTextRecord> sales;
    Context context;

    MessageHelper helper = new MessageHelper();
    String tag = "";
    String note = "";

    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);

    public VentasAdapter(Context context, List<AltTextRecord> sales){
        this.context = context;
        this.sales = sales;
    }




    /**
     * Every row uses one layout. The index argument is the view type and goes unused.
     */
    public SaleViewHolder inflateViewHolder(final ViewGroup parent, final int index) {
        //inflamos
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_recycler_ventas, null);

        //creamos el viewholder
        return new SaleViewHolder(itemView);
    }


    public void bindSale(SaleViewHolder holder, int position) {

        // Shows the three numbers in order, separated by single spaces.
        holder.numberText.setText(sales.get(position).getNumber()+" "+sales.get(position).getSecondNumber()+" "+sales.get(position).getThirdNumber());
        // The amount is prefixed by three spaces and the colón sign. An amount of 500 shows as "
        // ₡500".
        holder.amountText.setText("   ₡"+sales.get(position).getAmount());

    }

    @Override
    public int getItemCount() {
        return sales.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because this adapter only creates SaleViewHolder rows.
        SaleViewHolder viewHolder = (SaleViewHolder) holder;


        bindSale(viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    // El ViewHolder contiene la vista y la nombramos
    public class SaleViewHolder  extends RecyclerView.ViewHolder{

        /**
         * Both labels are found once per holder, so rebinding just sets their text.
         */
        public TextView numberText;
        public TextView amountText;

        public SaleViewHolder(View itemView) {
            super(itemView);

            // The three numbers share a single label, which is why bindSale joins them with
            // spaces.
            numberText = (TextView) itemView.findViewById(R.id.lbl_num);
            amountText = (TextView) itemView.findViewById(R.id.lbl_monto);


        }
    }
}
