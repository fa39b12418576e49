/*
 * Binds a list of Comprobante objects to list rows, filling four labeled text fields per row and
 * highlighting at most one row. The activity sets the highlighted index through
 * setSelectedPosition_OLD, which stores it and asks the list to redraw. getView then paints that
 * row with the bg_color resource and every other row transparent. Rows are recycled, and each
 * keeps a ViewHolder in its tag, so the findViewById lookups run once per inflated row rather than
 * on every bind.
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

public class ComprobanteConsultaCustomAdapter extends BaseAdapter {

    /**
     * -1 matches no row index, so no row is highlighted until a position is set.
     */
    private int selectedPos = -1;
    private List<Comprobante> result;
    private Context context;
    private LayoutInflater mInflater;


    public ComprobanteConsultaCustomAdapter(Context c,List<Comprobante> results) {
        result = results;
        this.context = c;
        mInflater = LayoutInflater.from(c);
    }

    //method to set the clicked position in activity
    public void setSelectedPosition_OLD(int position){
        selectedPos = position;

        // Makes the list call getView again for visible rows, so the old highlighted row turns
        // transparent and the new one gets the color.
        notifyDataSetChanged();
    }

    //method to get the clicked position
    public int getSelectedPosition_OLD(){
        return selectedPos;
    }


    @Override
    public int getCount() {
        // The list view asks for this many rows, and only positions 0 to size-1 reach getView.
        return result.size();
    }

    @Override
    public Object getItem(int p) {
        if (result!=null)
            return result.get(p);

        return null;

    }

    @Override
    public long getItemId(int p) {
        // The position doubles as the id, so an id refers to whatever item sits at that index
        // after the list changes.
        return p;
    }


    /*private view holder class*/
    static class ViewHolder {
        TextView txtNumero;
        TextView txtFecha;
        TextView txtCliente;
        TextView txtTotal;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates and looks up the views only for a new row; a recycled row already carries its
        // holder in the tag set below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_row_consulta_comprobantes, null);
            holder = new ViewHolder();
            holder.txtFecha = (TextView) convertView.findViewById(R.id.et_fecha);
            holder.txtNumero = (TextView) convertView.findViewById(R.id.et_numero);
            holder.txtCliente = (TextView) convertView.findViewById(R.id.et_cliente);
            holder.txtTotal = (TextView) convertView.findViewById(R.id.et_total);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (result!=null && holder !=null)
        {
            holder.txtFecha.setText("Fecha: " + result.get(position).fecha);
            // Joins type and number with a space, so tipoComprobante "A" and numeroComprobante 15
            // show as "Comprobante: A 15".
            holder.txtNumero.setText("Comprobante: " + result.get(position).tipoComprobante + " " + result.get(position).numeroComprobante);
            holder.txtCliente.setText("Cliente: " + result.get(position).nombreCliente);
            holder.txtTotal.setText("Total: " + result.get(position).total);
        }

        // Both branches set the background because a recycled row may still carry the highlight
        // from the position it showed before.
        if(selectedPos == position){
            convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_color));
        }
        else{
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }


        return convertView;
    }


}
