/*
 * Feeds a ListView with payment lines (Valor), one row each. A row shows the account, the bank and
 * cheque data for type C, the card coupon for type T, and the amount. Rows are recycled through a
 * ViewHolder kept in the view tag. One selected position, set from outside, is drawn with the
 * highlight colour.
 */
package com.ralsadex.clubmovil;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class CobranzaValoresAdapter extends BaseAdapter {

    /**
     * Backing list held by reference. Changes to it appear after notifyDataSetChanged.
     */
    public List<Valor> result;
    Context context;
    private final LayoutInflater mInflater;
    private int selectedPos = -1;	// -1 = no selection
    private DataCustomListener listener;
    static class ViewHolder {
        TextView txtCuenta;
        TextView txtBanco;
        TextView txtCheque;
        TextView txtCupon;
        TextView txtImporte;
    }

    public CobranzaValoresAdapter(Context context, List<Valor> results) {
        this.result = results;
        this.mInflater = LayoutInflater.from(context);
        this.listener = null;
        this.context = context;
    }

    public void setCustomObjectListener(DataCustomListener listener) {
        this.listener = listener;
    }

    /**
     * Any int is accepted, and a value outside the list highlights no row.
     */
    public void setSelectedPosition(int pos){
        selectedPos = pos;
        // inform the view of this change
        notifyDataSetChanged();
    }

    /**
     * Reports -1 for an empty list even when a position was set earlier.
     */
    public int getSelectedPosition(){
        if (result.size()>0)
            return selectedPos;
        else
            return -1;
    }

    @Override
    public int getCount() {
        return result.size();
    }

    @Override
    public Object getItem(int position) {
        if (this.result != null)
            return this.result.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflating with a null parent skips the parent's layout params. Recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cobranza_valores_item, null);
            holder = new ViewHolder();
            holder.txtCuenta = (TextView) convertView.findViewById(R.id.it_cuenta);
            holder.txtBanco = (TextView) convertView.findViewById(R.id.it_banco);
            holder.txtCheque = (TextView) convertView.findViewById(R.id.it_cheque);
            holder.txtCupon = (TextView) convertView.findViewById(R.id.it_cupon);
            holder.txtImporte = (TextView) convertView.findViewById(R.id.it_importe);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Valor obj = (Valor) getItem(position);
        if (result != null) {
            // Every field is reset on each bind, because a recycled view keeps the previous row's
            // visibility and text. Type C requires obj.cheque to be non-null, and type T requires
            // obj.cupon.
            holder.txtCupon.setVisibility(obj.tipoCuenta.equals("T") ? View.VISIBLE : View.GONE);
            holder.txtCupon.setText("");

            holder.txtBanco.setVisibility(obj.tipoCuenta.equals("C") ? View.VISIBLE : View.GONE);
            holder.txtCheque.setVisibility(obj.tipoCuenta.equals("C") ? View.VISIBLE : View.GONE);
            holder.txtBanco.setText("");
            holder.txtCheque.setText("");

            holder.txtCuenta.setText(obj.codigoCuenta + "-" + obj.descCuenta);
            if (obj.tipoCuenta.equals("C")) {
                holder.txtBanco.setText(obj.cheque.codigoBanco + "-" + obj.cheque.descBanco);
                holder.txtCheque.setText("Nº Cheque: " + obj.cheque.numeroCheque + " - Vencimiento: " + obj.cheque.vencimiento);
            }
            if (obj.tipoCuenta.equals("T")) {
                holder.txtCupon.setText("Nº Cupon: " + obj.cupon.cupon);
            }
            holder.txtImporte.setText("Importe: " + Utils.FormatoMoneda(obj.importe, 2));
        } else {
            holder.txtCuenta.setText("");
            holder.txtBanco.setText("");
            holder.txtCheque.setText("");
            holder.txtImporte.setText("");
        }

        //when you set the selection, this changes the background color of the selected row.
        if(selectedPos == position){
            convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_color));
        }else{
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }



    /**
     * Callback type a host can register to hear that the data changed.
     */
    public interface DataCustomListener{
        public void onDataChanged();
    }
}
