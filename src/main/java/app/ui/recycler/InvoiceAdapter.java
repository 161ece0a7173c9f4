/*
 * Shows saved lottery tickets and gives each row three actions, each reading the ticket from the
 * SQLite tables through LotteryDbHelper by its header id. bindRow fills a recycled
 * InvoiceViewHolder and wires the actions. Copy rebuilds the bet list and opens CrearPapelito.
 * Annul confirms, marks the header 'N' and redraws. Print asks whether to reprint or make an
 * image. PrintTask and ReprintImageTask query the ticket in the background and build the ticket
 * text from the same header, detail, draw-type and configuration rows. Each passes a status code
 * to showResult for a toast.
 */
package app.ui.recycler;

import app.lottery.FiveTextRecord;
import app.lottery.LotteryDbHelper;
import app.printer.BluetoothPrinter;
import app.util.MessageHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorradex.monazos.CrearPapelito;
import com.lorradex.monazos.R;
import com.lorradex.monazos.crea_papelito_img;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists saved tickets. In each FiveTextRecord, the invoice label is "id-client", the draw label the
 * draw's description, the invoice id the header id used in every query, and the status "N" means
 * annulled. Each row offers copy, annul and reprint or image.
 */
public class InvoiceAdapter extends RecyclerView.Adapter {

    /**
     * Context and list belong to each adapter, and its tasks and click handlers use them.
     */
    Context context;
    /**
     * Kept by reference, not copied: the annul dialog changes an item's status in place, and
     * refresh redraws from this same list.
     */
    List<FiveTextRecord> invoices;
    MessageHelper helper = new MessageHelper();
    String pendingText = "";
    String note = "";

    /**
     * English symbols fix the grouping separator as a comma, so formatAmount turns 1500000 into
     * "1,500,000" whatever the device locale is.
     */
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);

    public InvoiceAdapter(Context context, List<FiveTextRecord> invoices) {
        this.context = context;
        this.invoices = invoices;
    }



    @Override
    public int getItemCount() {
        return invoices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only what inflateRow builds, which is
        // always an InvoiceViewHolder.
        InvoiceViewHolder invoiceHolder = (InvoiceViewHolder) holder;
        bindRow(invoiceHolder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent,viewType);
    }


    /**
     * Looks up the row's views once by id from the invoice row layout, so bindRow only has to set
     * text, visibility and listeners.
     */
    public class InvoiceViewHolder extends RecyclerView.ViewHolder {

        public TextView invoiceLabel;
        public TextView clientLabel;
        public TextView amountLabel;
        public Button copyButton;
        public Button annulButton;
        public Button printButton;
        public ImageView annulledImage;

        public InvoiceViewHolder(View v) {
            super(v);
            invoiceLabel = (TextView)v.findViewById(R.id.lbl_factu);
            clientLabel = (TextView)v.findViewById(R.id.lbl_cliente);
            amountLabel = (TextView)v.findViewById(R.id.lbl_monto);
            copyButton=(Button)v.findViewById(R.id.btn_copia);
            annulButton = (Button)v.findViewById(R.id.btn_anula);
            printButton = (Button)v.findViewById(R.id.btn_imprime);
            annulledImage=(ImageView)v.findViewById(R.id.img_anulado);
        }
    }

    /**
     * Returns only filler spaces for column alignment. When s fits within seq, the loop runs from
     * s's length through seq inclusive, giving seq minus length plus one spaces; otherwise it
     * returns two. For example, pad("500",6) gives four spaces, pad("",6) gives seven and
     * pad("1,500,000",6) gives two.
     */
    private String pad(String s, int seq) {
        String retorno="";
        if (s.length()<=seq)
        {
            for (int i = s.length(); i<=seq;i++ )
            {
                retorno=retorno+" ";
            }
        } else
        {
            retorno = "  ";
        }
        return retorno;
    }



    /**
     * Inflates the invoice row layout without attaching it and wraps it in a holder; viewType is
     * ignored because every row uses the same layout.
     */
    public InvoiceViewHolder inflateRow(ViewGroup parent,int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row_recycler_facturas,null);

        return new InvoiceViewHolder(layoutView);
    }

    public void refresh()
    {
        // Redraws every row; bindRow re-reads each item's status from the list, so the annulled
        // stamp and button visibility follow any status set before this call.
        notifyDataSetChanged();
    }

    /**
     * Writes status 'N' to the ticket header in ventatiemposenc and redraws. Only the header
     * changes; the detail rows stay, and a later reprint shows them with "(Anulada)" after the
     * ticket number.
     */
    private void annul(String id)
    {
        LotteryDbHelper mdb = LotteryDbHelper.getInstance(context);
        String sql ="update ventatiemposenc set estado='N' " +
                "where id="+id;
        mdb.executeSql(sql);

        refresh();
    }

    private String formatAmount(String valor)
    {
        // Formats an integer string with comma grouping, so "25000" becomes "25,000".
        // Integer.parseInt throws NumberFormatException on text that is not a plain integer, such
        // as a decimal or an empty string; inside the two tasks that lands in their catch and
        // yields "error_ef".
        DecimalFormat decim = new DecimalFormat("###,###",symbols);
        return decim.format(Integer.parseInt(valor));
    }

    /**
     * Pads some detail lines with trailing spaces so printed columns line up: lengths 8, 10 and 11
     * grow to 9, 13 and 15, and every other length comes back unchanged. For example, "500 X
     * 5,1,3" has 11 characters and gains four spaces.
     */
    private String alignColumns(String s)
    {
        String retorno = s;

        if (s.length()==8)
        {
            retorno=retorno+" ";
        }
        if (s.length()==10)
        {
            retorno=retorno+"   ";
        }
        if (s.length()==11)
        {
            retorno=retorno+"    ";
        }

        return retorno;
    }

    /**
     * Maps a task's status code to a long toast: "ok" success, "error_db" database insert error,
     * "error_ei" printer not found, "error_ba" Bluetooth off or no printer configured, "error_ef"
     * a failure while building or printing. Any other string, empty included, shows nothing. The
     * checks are separate ifs, but the codes are distinct, so at most one fires.
     */
    private void showResult(String res)
    {

        if (res.equals("ok"))
        {
            Toast.makeText(context, "Impresion Realizada Exitosamente.",
                    Toast.LENGTH_LONG).show();
        }

        if (res.equals("error_db"))
        {
            Toast.makeText(context, "Error al Insertar en Base de Datos.",
                    Toast.LENGTH_LONG).show();
        }

        if (res.equals("error_ei"))
        {
            Toast.makeText(context, "No se Encuentra la Impresora.",
                    Toast.LENGTH_LONG).show();

        }

        if(res.equals("error_ba"))
        {
            Toast.makeText(context, "Debe de Encender el Bluetooth y/o configurar una Impresora Disponible",
                    Toast.LENGTH_LONG).show();
        }

        if(res.equals("error_ef"))
        {
            Toast.makeText(context, "Error en Facturacion.",
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Fills the recycled holder from the item at position and replaces all three listeners. Each
     * listener captures this position, which stays right only while the list keeps its order;
     * refresh rebinds every row and renews the listeners.
     */
    public void bindRow(final InvoiceViewHolder holder, final int position) {

        holder.invoiceLabel.setText(String.valueOf(this.invoices.get(position).getInvoiceLabel()));
        holder.clientLabel.setText(String.valueOf(this.invoices.get(position).getDrawLabel()));
        holder.amountLabel.setText(String.valueOf(this.invoices.get(position).getAmount()));

        // Both branches set both views because holders are reused. An annulled ticket shows the
        // stamp and hides the annul button, and any other status does the reverse, so a recycled
        // row never keeps the previous ticket's state.
        if(invoices.get(position).getStatus().equals("N"))
        {
            holder.annulledImage.setVisibility(View.VISIBLE);
            holder.annulButton.setVisibility(View.INVISIBLE);
        } else
        {
            holder.annulledImage.setVisibility(View.INVISIBLE);
            holder.annulButton.setVisibility(View.VISIBLE);
        }
        // Builds "monto X numero-numero_dos-numero_tres" entries for every detail line.
        // CrearPapelito then opens with them plus the client and the draw as "id-description".
        // A ticket with no detail rows opens nothing.
        holder.copyButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {

                String invoiceId =invoices.get(position).getInvoiceId();

                ArrayList<String> result = new ArrayList<>();

                LotteryDbHelper mdb = LotteryDbHelper.getInstance(context);

                // Each detail row comes back as the amount and the three numbers joined by dashes.
                // Monto 500 with numbers 7, 12 and 3 gives "500" and "7-12-3", which the loop adds
                // as "500X7-12-3".
                String sql = "Select monto,numero||'-'||numero_dos||'-'||numero_tres from ventatiemposdet where id="+invoiceId;
                Cursor datos = mdb.rawQuery(sql);

                String sql_c = "Select cliente from ventatiemposenc where id="+invoiceId;
                String cli = mdb.queryFirstString(sql_c);

                // Unlike the reprint tasks, which fetch only the description, this joins the draw
                // type id and its description with a dash.
                String sql_s = "Select tipo.id||'-'||tipo.descripcion from ventatiemposenc enc" +
                        ",tipossorteo tipo where enc.tiposorteo=tipo.id and enc.id="+invoiceId;
                String sor = mdb.queryFirstString(sql_s);

                if (datos.moveToFirst()) {
                    //Recorremos el cursor hasta que no haya mas registros
                    do {
                        String mon = datos.getString(0);
                        String num = datos.getString(1);

                        if(num.length()==1){

                            num="0"+num;

                        }

                        result.add(mon+"X"+num);

                    } while(datos.moveToNext());

                    Intent in = new Intent(context, CrearPapelito.class);
                    in.putStringArrayListExtra("numeros",result);
                    in.putExtra("cliente",cli);
                    in.putExtra("sorteo",sor);
                    context.startActivity(in);
                }
                // The cursor is closed whether or not it had rows.
                datos.close();
            }
        });

        holder.annulButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(context)
                        .setMessage("Esta Seguro que desea Anular la Factura?")
                        .setCancelable(false)
                        .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String invoiceId =invoices.get(position).getInvoiceId();

                                // annul already writes the database and redraws. Setting the
                                // status on the list item afterwards is what lets the next refresh
                                // show the stamp, because bindRow reads the status from the list,
                                // not from the database.
                                annul(invoiceId);
                                invoices.get(position).setStatus("N");
                                refresh();
                            }
                        })
                        .setNegativeButton("NO",null)
                        .show();

            }
        });

        // Both choices pass only the header id, in a String[]; the other two parameters are always
        // empty. Reimprimir sends the ticket to the Bluetooth printer, and Generar Imagen builds the same
        // text for an image screen.
        holder.printButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(context)
                        .setMessage("Que Desea Hacer?")
                        .setCancelable(false)
                        .setPositiveButton("Reimprimir", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String papelitoId=invoices.get(position).getInvoiceId();
                                PrintTask printTask = new PrintTask();
                                // The raw AsyncTask receives this String[] itself as its varargs
                                // array, which is why doInBackground can cast params back to
                                // String[].
                                printTask.execute(new String[]{papelitoId,"",""});
                            }
                        })
                        .setNegativeButton("Generar Imagen",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String papelitoId=invoices.get(position).getInvoiceId();
                                ReprintImageTask imageTask = new ReprintImageTask();
                                imageTask.execute(new String[]{papelitoId,"",""});


                            }
                        })
                        .show();

            }
        });

    }

    /**
     * Reprints a ticket on a Bluetooth printer off the UI thread. onPreExecute shows the progress
     * dialog, printInvoice runs in the background, onProgressUpdate gets the id, and onPostExecute
     * dismisses the dialog and toasts the result code. The click handler creates a new instance
     * for each reprint.
     */
    class PrintTask extends AsyncTask {


        /**
         * Created when the task is constructed, which happens in the click handler on the UI
         * thread.
         */
        ProgressDialog asyncDialog = new ProgressDialog(context);
         String papell="";
        String secondId="";
        String thirdId="";

        @Override
        protected Object doInBackground(Object[] params) {

            return printInvoice((String[])params);

        }

        /**
         * Returns one status code. "error_ba" means no paired printer was found and "error_ei"
         * means connecting failed. "error_ef" means something threw, including a database or
         * number-format error. "ok" comes only after printTicket returns and the printer is
         * disconnected. The context is cast to Activity for every printer call.
         */
        protected String printInvoice(String... params)
        {

            papell=params[0];
            secondId=params[1];
            thirdId=params[2];

            // Hands the id to onProgressUpdate on the UI thread, which appends it to the dialog
            // title.
            publishProgress(papell);


            String result = "";

            BluetoothPrinter printer = new BluetoothPrinter();
            try {
                // *** PREPARING STRINGS TO PRINT ***

                if (printer.findPairedPrinter((Activity)context)) {

                    if (printer.connect((Activity) context)) {
                         String linea="";

                        LotteryDbHelper mdb = LotteryDbHelper.getInstance(context);

                        // Detail rows of the ticket; the loop below reads the amount and the three
                        // numbers by position, as columns 0 to 3.
                        String sql = "Select monto,numero,numero_dos,numero_tres from ventatiemposdet where id="+papell;
                        Cursor datos = mdb.rawQuery(sql);

                        String agruper = "select distinct(det.monto),count(*) conteo from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo" +
                                "\twhere enc.id=det.id and enc.tiposorteo=tipo.id and  enc.id="+papell+" group by det.monto";

                        Cursor grupo = mdb.rawQuery(agruper);


                        String tipoImp = mdb.queryFirstString("select ifnull(parametros,'No Configurado') from configuracion where descripcion='tipo_impresora'");


                        String sql_f = "Select  strftime('%d-%m-%Y',fechadesorteo) as fechadesorteo  from ventatiemposenc where id="+papell;
                        String fecsorte= mdb.queryFirstString(sql_f);

                        String sql_fi = "Select  tstamp as fechadesorteo  from ventatiemposenc where id="+papell;
                        String fecsort= mdb.queryFirstString(sql_fi);

                        String sql_c = "Select cliente from ventatiemposenc where id="+papell;
                        String cli = mdb.queryFirstString(sql_c);

                        String sql_m = "Select sum(monto) monto from ventatiemposdet where id="+papell;
                        String montot = mdb.queryFirstString(sql_m);

                        String sql_s = "Select tipo.descripcion from ventatiemposenc enc" +
                                ",tipossorteo tipo where enc.tiposorteo=tipo.id and enc.id="+papell;
                        String sor = mdb.queryFirstString(sql_s);


                        String negocio = mdb.queryFirstString("Select  parametros  from configuracion where descripcion='negocio'");
                        String phone = mdb.queryFirstString("Select  parametros  from configuracion where descripcion='telefono'");

                        // Turns the header status into a suffix for the PAPELITO line: 'V' gives
                        // nothing, 'N' gives "(Anulada)" and anything else gives "error".
                        String sqlEstado="Select  case when estado='V' then '' when estado='N' then '(Anulada)'else 'error' end from  ventatiemposenc where id="+papell;
                        String estadoDesc = mdb.queryFirstString(sqlEstado);

                        String sqlRet1 = "Select tipo.retorno from ventatiemposenc enc" +
                                ",tipossorteo tipo where enc.tiposorteo=tipo.id and enc.id="+papell;
                        String ret1 = mdb.queryFirstString(sqlRet1);


                        String sqlRet2 = "Select tipo.retornosegundo from ventatiemposenc enc" +
                                ",tipossorteo tipo where enc.tiposorteo=tipo.id and enc.id="+papell;
                        String ret2 = mdb.queryFirstString(sqlRet2);

                        String sqlRet3 = "Select tipo.retornotercero from ventatiemposenc enc" +
                                ",tipossorteo tipo where enc.tiposorteo=tipo.id and enc.id="+papell;
                        String ret3 = mdb.queryFirstString(sqlRet3);

                        String msjDer = mdb.queryFirstString("select ifnull(parametros,'No configurado') valor from configuracion where descripcion='msj_impre'");


                        String salto = mdb.queryFirstString("Select  parametros  from configuracion where descripcion='nuevalinea'");

                        String salt = "";

                        // The nuevalinea setting picks the line separator used in every block:
                        // "nueva" gives "\n", and any other value gives "\r".
                        if(salto.equals("nueva"))
                        {
                            salt="\n";
                        } else{
                            salt="\r";
                        }

                        // Header block: the business name, then a phone line only when the
                        // telefono setting is not empty.
                        String encabezado=negocio+salt;
                        if(!phone.equals(""))
                        {

                            encabezado=encabezado+"Tel.:"+phone+salt;

                        }
                        // For annulled ticket 42 this block starts "PAPELITO: 42(Anulada)",
                        // followed by the draw description, the draw date as day-month-year and a
                        // REIMPRESION marker.
                        String papelito="PAPELITO: "+papell+estadoDesc+salt;
                        papelito=papelito+"SORTEO: "+sor+salt;
                        papelito=papelito+"FECHA: "+fecsorte+salt;
                        papelito=papelito+"REIMPRESION"+salt;

                        String detalle ="";


                        if (datos.moveToFirst()) {
                            //Recorremos el cursor hasta que no haya mas registros
                            do {
                                String mon = datos.getString(0);
                                String num = datos.getString(1);
                                String dos = datos.getString(2);


                                String tres = datos.getString(3);

                                // Each line is the amount, " X ", then the three numbers separated
                                // by commas. "1,000 X 5,12,3" has 14 characters, so alignColumns
                                // leaves it as is; "500 X 5,1,3" is padded to 15.
                                String mom = formatAmount(mon)+" X "+num+","+dos+","+tres;
                                String mom_rela = alignColumns(mom);

                                linea = linea+mom_rela+salt;

                            } while(datos.moveToNext());

                            datos.close();

                        }
                        grupo.close();






                        // The detail block ends with a blank line and the formatted sum of all
                        // detail amounts, e.g. "TOTAL: 1,500".
                        detalle = linea+salt+"TOTAL: "+formatAmount(montot)+salt;
                        String pie = "CLIENTE: "+cli+salt;
                        pie= pie+fecsort+salt;
                        // Payout line from the draw type. With retorno 90, retornosegundo 0 and
                        // retornotercero 5 it reads "*Pagamos 90 Veces, 5 al 3ro"; a second or
                        // third payout is added only when its value is not the text "0".
                        pie= pie+"*Pagamos "+ret1+" Veces";

                        if(!ret2.equals("0"))
                        {
                            pie=pie+ ", "+ret2+" al 2do";
                        }

                        if(!ret3.equals("0"))
                        {
                            pie=pie+ ", "+ret3+" al 3ro";
                        }

                        pie = pie+" "+salt;
                        pie = pie+ msjDer+salt;
                        pie = pie+" "+salt;

                        // Header, ticket block, details and footer are passed to printTicket as
                        // four separate strings.
                        printer.printTicket(encabezado,papelito,detalle,pie,(Activity)context);

                        printer.disconnect();
                        result = "ok";
                    } else {
                        result = "error_ei";
                    }
                } else {
                    result = "error_ba";
                }
            } catch (Exception e)
            {
                // Any exception from the database, formatting or printer calls becomes "error_ef",
                // and disconnect is called on this path as well.
                result = "error_ef";
                printer.disconnect();
            }


            return result;

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before printInvoice. The dialog cannot be cancelled, so it
            // stays up until onPostExecute dismisses it.
            asyncDialog.setTitle("         Reimprimiendo fact. ");
            asyncDialog.setMessage("Enviando datos a Impresora....");
            asyncDialog.setIcon(R.mipmap.imprimir);
            asyncDialog.setIndeterminate(false);
            asyncDialog.setCancelable(false);
            asyncDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            asyncDialog.setTitle("  Reimprimiendo fact."+values[0]);
        }

        @Override
        protected void onPostExecute(Object result) {

            String feedBack =(String)result;

            asyncDialog.dismiss();

            Log.e("onPostExecute=",""+feedBack);

            // Runs on the UI thread after printInvoice returns, so the dismissal and the toast
            // happen there.
            showResult(feedBack);
        }
    }


    /**
     * Builds the same reprint text as PrintTask but keeps it in fields instead of printing, then
     * opens crea_papelito_img with it. When the agrupa_nums setting is anything but "no", the
     * detail numbers are grouped by amount, three per line.
     */
    class ReprintImageTask extends AsyncTask{

        String papelitoId="";
        String secondId="";
        String thirdId="";
        String tipoSorteo="";
        String fecha="";
        String cliente;

        ProgressDialog asyncDialog = new ProgressDialog(context);

        /**
         * buildPrintText writes these fields on the background thread, and onPostExecute reads
         * them; AsyncTask runs onPostExecute only after the background work returns. Because
         * encab, nums1 and detalle are appended to, each run needs a new task, which the click
         * handler provides.
         */
        String encab="";
        String nums1="";
        String detalle="";

        @Override
        protected Object doInBackground(Object[] params) {

            return buildPrintText((String[])params);

        }

        /**
         * Returns "ok" once all three text blocks are built, or "error_ef" if any query or
         * formatting step throws; it uses no printer.
         */
        protected String buildPrintText(String... params)
        {



            papelitoId=params[0];
            secondId=params[1];
            thirdId=params[2];

            publishProgress(papelitoId);


            String result = "";

            try {
                // *** PREPARING STRINGS TO PRINT ***


                String linea="";

                LotteryDbHelper mdb = LotteryDbHelper.getInstance(context);

                String sql = "Select monto,numero,numero_dos,numero_tres from ventatiemposdet where id="+papelitoId;

                Cursor datos = mdb.rawQuery(sql);

                String agruper = "select distinct(det.monto),count(*) conteo from ventatiemposenc enc,ventatiemposdet det, tipossorteo tipo" +
                        "\twhere enc.id=det.id and enc.tiposorteo=tipo.id and  enc.id="+papelitoId+" group by det.monto";

                Cursor grupo = mdb.rawQuery(agruper);


                // ifnull maps a null parametros to "no", so an unset value gives one line per
                // detail row; any other text turns on grouping by amount.
                String agrupo =mdb.queryFirstString("select ifnull(parametros,'no') valor from configuracion where descripcion='agrupa_nums'");
                String tipoImp = mdb.queryFirstString("select ifnull(parametros,'No Configurado') from configuracion where descripcion='tipo_impresora'");


                String sql_f = "Select  strftime('%d-%m-%Y',fechadesorteo) as fechadesorteo  from ventatiemposenc where id="+papelitoId;
                fecha= mdb.queryFirstString(sql_f);

                String sql_fi = "Select  tstamp as fechadesorteo  from ventatiemposenc where id="+papelitoId;
                String fecsort= mdb.queryFirstString(sql_fi);

                String sql_c = "Select cliente from ventatiemposenc where id="+papelitoId;
                cliente = mdb.queryFirstString(sql_c);

                String sql_m = "Select sum(monto) monto from ventatiemposdet where id="+papelitoId;
                String montot = mdb.queryFirstString(sql_m);

                String sql_s = "Select tipo.descripcion from ventatiemposenc enc" +
                        ",tipossorteo tipo where enc.tiposorteo=tipo.id and enc.id="+papelitoId;
                tipoSorteo = mdb.queryFirstString(sql_s);


                String negocio = mdb.queryFirstString("Select  parametros  from configuracion where descripcion='negocio'");
                String phone = mdb.queryFirstString("Select  parametros  from configuracion where descripcion='telefono'");

                String sqlEstado="Select  case when estado='V' then '' when estado='N' then '(Anulada)'else 'error' end from  ventatiemposenc where id="+papelitoId;
                String estadoDesc = mdb.queryFirstString(sqlEstado);

                String sqlRet1 = "Select tipo.retorno from ventatiemposenc enc" +
                        ",tipossorteo tipo where enc.tiposorteo=tipo.id and enc.id="+papelitoId;
                String ret1 = mdb.queryFirstString(sqlRet1);


                String sqlRet2 = "Select tipo.retornosegundo from ventatiemposenc enc" +
                        ",tipossorteo tipo where enc.tiposorteo=tipo.id and enc.id="+papelitoId;
                String ret2 = mdb.queryFirstString(sqlRet2);

                String sqlRet3 = "Select tipo.retornotercero from ventatiemposenc enc" +
                        ",tipossorteo tipo where enc.tiposorteo=tipo.id and enc.id="+papelitoId;
                String ret3 = mdb.queryFirstString(sqlRet3);

                String msjDer = mdb.queryFirstString("select ifnull(parametros,'No configurado') valor from configuracion where descripcion='msj_impre'");


                String salto = mdb.queryFirstString("Select  parametros  from configuracion where descripcion='nuevalinea'");

                String salt = "";

                if(salto.equals("nueva"))
                {
                    salt="\n";
                } else{
                    salt="\r";
                }

                encab=encab+negocio+salt;

                if(!phone.equals(""))
                {
                    encab=encab+"Tel.:"+phone+salt;

                }
                encab=encab+"PAPELITO: "+papelitoId+estadoDesc+salt;
                encab=encab+"SORTEO: "+tipoSorteo+salt;
                encab=encab+"FECHA: "+fecha+salt;
                encab=encab+"REIMPRESION"+salt;


                // Ungrouped layout, built line for line like PrintTask's detail block.
                if (agrupo.equals("no")) {
                    grupo.close();

                    if (datos.moveToFirst()) {
                        //Recorremos el cursor hasta que no haya mas registros
                        do {
                            String mon = datos.getString(0);
                            String num = datos.getString(1);
                            String dos = datos.getString(2);


                            String tres = datos.getString(3);

                            String mom = formatAmount(mon)+" X "+num+","+dos+","+tres;
                            String mom_rela = alignColumns(mom);

                            linea = linea+mom_rela+salt;

                        } while(datos.moveToNext());

                        datos.close();
                    }
                }else{

                    // Grouped layout: one block per distinct amount. For each group, every detail
                    // row is scanned and only those whose amount text equals the group's are kept.
                    if (grupo.moveToFirst()) {
                        //Recorremos el cursor hasta que no haya mas registros
                        do {



                            String mon = grupo.getString(0);
                            String canti =grupo.getString(1);

                            String moneda = formatAmount(mon);

                            int contador=0;


                            if (datos.moveToFirst()) {
                                //Recorremos el cursor hasta que no haya mas registros
                                do {
                                    String mon2 = datos.getString(0);
                                    String num = datos.getString(1);

                                    // A one-character number gets a leading zero, so 7 prints as
                                    // "07".
                                    if(num.length()==1){

                                        num="0"+num;

                                    }
                                    String dos = datos.getString(2);

                                    if(dos.length()==1){

                                        String dosp="0"+dos;

                                    }



                                    //solo se toman los numeros con el mismo monto del grupo
                                    if (mon.equals(mon2)){
                                        // Take amount 500 with four rows numbered 7, 12, 3 and 45,
                                        // so canti is 4. The first row gives "500", four spaces
                                        // and "07". The next two add "x12" and "x03", and the
                                        // third also breaks the line and indents. The fourth,
                                        // where contador-1 is a multiple of 3, adds "45" with no
                                        // x.
                                        contador=contador+1;
                                        //empezamos a concatenar cuando sea el primero
                                        if(contador==1){
                                            // pad returns only spaces, so this appends the gap
                                            // after the amount that moneda already starts with:
                                            // "500" plus four spaces, then the first number.
                                            int tamano2 = 6;
                                            moneda=moneda+pad(formatAmount(mon),tamano2);
                                            moneda=moneda+num;
                                        }else {

                                            //vamos a ver si ya alcanzamos el tres registros para poder colocar
                                            if((contador-1)%3==0){
                                                //si ya tiene alineado el tres entonces imprimimos la siguiente linea
                                                moneda=moneda+num;
                                            }else{
                                                //sino ocupamos la siguiente x
                                                moneda=moneda+"x"+num;
                                            }
                                        }

                                        //Vamos a ver si ya alcanzamos tres numeros en la linea, si si entonces alineamos
                                        if(contador%3==0 && contador<Integer.parseInt(canti)){
                                            //una vez que ya llegamos al tres entonces cambiamos de linea siempre y cuando el total sea mayor que el contador
                                            moneda=moneda+salt;
                                            //luego para alinear agregamos espacios de relleno
                                            int tamano2 = 6;
                                            // After every third number, unless it was the group's
                                            // last, the line breaks and pad("",6) adds seven
                                            // spaces. That matches the width of amount plus gap
                                            // whenever the formatted amount has at most six
                                            // characters, so continuation numbers line up under
                                            // the first.
                                            moneda=moneda+pad("",tamano2);

                                        }

                                    }


                                } while(datos.moveToNext());

                                // One group block per amount, added only when the ticket has
                                // detail rows.
                                linea = linea+moneda+salt;
                            }

                        } while(grupo.moveToNext());

                        grupo.close();
                        datos.close();


                    }
                }

                // nums1 holds the detail lines, a blank line and the total. detalle holds the
                // client, the header tstamp, the payout line and the configured message, which is
                // what PrintTask prints as its footer.
                nums1 = nums1+linea+salt+"TOTAL: "+formatAmount(montot)+salt;
                detalle = detalle+"CLIENTE: "+cliente+salt;
                detalle= detalle+fecsort+salt;
                detalle= detalle+"*Pagamos "+ret1+" Veces";

                if(!ret2.equals("0"))
                {
                    detalle=detalle+ ", "+ret2+" al 2do";
                }

                if(!ret3.equals("0"))
                {
                    detalle=detalle+ ", "+ret3+" al 3ro";
                }

                detalle = detalle+" "+salt;
                detalle = detalle+ msjDer+salt;
                detalle = detalle+" "+salt;
                result="ok";

            }

            catch (Exception e)
            {
                // On failure the fields may be partly filled, but onPostExecute opens the image
                // screen only for "ok".
                result="error_ef";
            }

            return result;

        }

        @Override
        protected void onPreExecute() {
            asyncDialog.setTitle("         Reimprimiendo fact. ");
            asyncDialog.setMessage("Enviando datos a Impresora....");
            asyncDialog.setIcon(R.mipmap.imprimir);
            asyncDialog.setIndeterminate(false);
            asyncDialog.setCancelable(false);
            asyncDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            asyncDialog.setTitle("  Reimprimiendo fact."+values[0]);
        }

        @Override
        protected void onPostExecute(Object result) {

            String feedBack =(String)result;

            asyncDialog.dismiss();

            Log.e("onPostExecute=",""+feedBack);

            if(feedBack.equals("ok")){

                Intent intent = new Intent(context, crea_papelito_img.class);
                intent.putExtra("encabezado",encab);
                intent.putExtra("nums1",nums1);
                intent.putExtra("detalle",detalle);
                intent.putExtra("tipo_sorteo",tipoSorteo);
                intent.putExtra("fecha_sorteo",fecha);
                // cliente_sorteo carries the formatted draw date followed directly by the ticket
                // id.
                intent.putExtra("cliente_sorteo",fecha+papelitoId);

                context.startActivity(intent);
            }

            // The result-code toast is shown after the image screen is started, and also when it
            // was not.
            showResult(feedBack);
        }
    }



}
