/*
 * Shows Cuota items as rows of amounts with a checkbox, and lets the user toggle each item's
 * checked flag. A click on a row's checkbox flips the flag on the Cuota stored in that checkbox's
 * tag, then calls the registered DataCustomListener so its owner can react. The checked state
 * lives in the Cuota objects rather than in the views, so a recycled row shows the right state
 * when getView binds it again. A single row index can also be highlighted, as in the other
 * adapters.
 */
package com.ralsadex.clubmovil;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class ComprobanteCustomAdapter extends BaseAdapter {

    private int selectedPos = -1;
    private List<Cuota> result;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Optional; while it is null, clicks still toggle the flag but nothing is notified.
     */
    private DataCustomListener listener;
    public void setCustomObjectListener(DataCustomListener listener) {
        this.listener = listener;
    }

    /**
     * Called after each checkbox toggle with no arguments, so the receiver must read the Cuota
     * list itself to learn what changed.
     */
    public interface DataCustomListener {
        public void onDataChanged();
    }

    public ComprobanteCustomAdapter(Context c,List<Cuota> results) {
        result = results;
        mInflater = LayoutInflater.from(c);
        this.context = c;

    }

    //method to set the clicked position in activity
    public void setSelectedPosition_OLD(int position){
        selectedPos = position;

        notifyDataSetChanged();
    }

    //method to get the clicked position
    public int getSelectedPosition_OLD(){

        // With an empty list the stored position is ignored and -1 is returned, so a selection
        // left over from an earlier, longer list is not reported.
        if (result.size() > 0)
            return selectedPos;
        else
            return -1;
    }

    @Override
    public int getCount() {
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
        return p;
    }

    /*private view holder class*/
    static class ViewHolder {
        TextView txtDescripcion;
        TextView txtPeriodo;
        TextView txtImporte;
        TextView txtCuota;
        TextView txtMora;
        TextView txtInteres;
        TextView txtTotal;
        CheckBox opSele;


    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_row_comprobante, null);
            holder = new ViewHolder();
            holder.txtDescripcion = (TextView) convertView.findViewById(R.id.pi_descripcion);
            holder.txtPeriodo = (TextView) convertView.findViewById(R.id.pi_periodo);
            holder.txtCuota = (TextView) convertView.findViewById(R.id.pi_cuota);
            holder.txtImporte = (TextView) convertView.findViewById(R.id.pi_importe);
            holder.txtMora = (TextView) convertView.findViewById(R.id.pi_mora);
            holder.txtInteres = (TextView) convertView.findViewById(R.id.pi_interes);
            holder.txtTotal = (TextView) convertView.findViewById(R.id.pi_total);
            holder.opSele = (CheckBox) convertView.findViewById(R.id.checkBox1);

            // Each inflated row gets one listener, and it reads the Cuota from the checkbox tag at
            // click time, so it acts on the right item after the row is recycled for another
            // position.
            holder.opSele.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Cuota cu = (Cuota) v.getTag();

                    // Toggles the model flag instead of reading the box. Model and box stay in
                    // step because getView sets the box from getChecked on every bind.
                    cu.setChecked(!cu.getChecked());

                    if(listener != null){
                        listener.onDataChanged();
                    }



                }
            });


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Cuota cuo = (Cuota)getItem(position);
        // The tag is set again on every call, including for recycled rows, so the click listener
        // always acts on the item now shown.
        holder.opSele.setTag(cuo);


        if (result!=null && holder !=null)
        {
            holder.txtDescripcion.setText(result.get(position).descTipoCuota);
            holder.txtPeriodo.setText("Periodo: " + result.get(position).periodo);
            holder.txtCuota.setText("Mes: " + result.get(position).cuota);
            holder.txtImporte.setText(Utils.FormatoMoneda(result.get(position).importe,2));
            holder.txtMora.setText(Utils.FormatoMoneda(result.get(position).mora,2));
            holder.txtInteres.setText(Utils.FormatoMoneda(result.get(position).interes,2));

            // Adds only importe and interes; mora is displayed but not included. Example: importe
            // 100, interes 5, mora 3 gives a shown total of 105.
            double total = result.get(position).importe +  result.get(position).interes;
            holder.txtTotal.setText(Utils.FormatoMoneda(total,2));
            // setChecked does not fire the OnClickListener, so binding the box neither toggles the
            // flag nor calls the listener.
            holder.opSele.setChecked(result.get(position).getChecked());
        }

        // Both branches are needed because a recycled row may still carry the highlight from its
        // previous position.
        if(selectedPos == position){
            convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_color));
        }
        else{
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }


        return convertView;
    }



}
