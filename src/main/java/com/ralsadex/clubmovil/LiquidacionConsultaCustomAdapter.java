package com.ralsadex.clubmovil;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one row per settlement. It holds the caller's list reference, so replacing the caller's
 * field needs a new adapter.
 */
public class LiquidacionConsultaCustomAdapter extends BaseAdapter {

    private List<Liquidacion> result;
    private Context context;
    private LayoutInflater mInflater;

    private int selectedPos = -1;   // initialize to any value that is not a valid index

    static class ViewHolder {

        TextView txtFecha;
        TextView txtNumero;
        TextView txtVendedor;
        TextView txtImporte;
        TextView txtComision;
    }

    public LiquidacionConsultaCustomAdapter(Context con, List<Liquidacion> res) {

        result = res;
        context = con;
        mInflater = LayoutInflater.from(con);

    }

    /**
     * Stores which row to highlight and redraws every visible row.
     */
    public void setSelectedPosition_OLD(int position) {
        // update selectedPos to position of last click
        selectedPos = position;
        notifyDataSetChanged(); // notify adapter because data changed
    }

    public int getSelectedPosition_OLD() {
        return selectedPos;
    }


    @Override
    public int getCount() {
        // result must not be null here, although getItem and getView check for null.
        return result.size();
    }

    @Override
    public Object getItem(int i) {
        if (result != null) {
            return result.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ViewHolder holder;

        if (convertView == null) {
            // The convertView argument is essentially a "ScrapView",
            // null when the row is being created for the first time.
            // We will need to initialize the viewHolder and set a tag
            rowView = mInflater.inflate(R.layout.custom_row_consulta_liquidacion, null);

            holder = new LiquidacionConsultaCustomAdapter.ViewHolder();

            holder.txtFecha = (TextView) rowView.findViewById(R.id.et_fecha);
            holder.txtNumero = (TextView) rowView.findViewById(R.id.et_numero);
            holder.txtVendedor = (TextView) rowView.findViewById(R.id.et_vendedor);
            holder.txtImporte= (TextView) rowView.findViewById(R.id.et_importe);
            holder.txtComision = (TextView) rowView.findViewById(R.id.et_comision);

            // The holder is kept in the tag so a recycled row skips the findViewById lookups.
            rowView.setTag(holder);

        } else {
            holder = (LiquidacionConsultaCustomAdapter.ViewHolder) rowView.getTag();
        }

        //una vez que ya se tienen adjuntas las vistas, podemos hacer referencia a ellas
        //por medio del tag y cargar los datos
        if (result!=null && holder!=null) {

            holder.txtFecha.setText("Fecha: " + result.get(pos).fecha);
            holder.txtNumero.setText("Comprobante: " + result.get(pos).tipoComprobante + " " + result.get(pos).numeroComprobante);
            holder.txtVendedor.setText("Vendedor: " + result.get(pos).nombreVendedor);
            // Importe and comision use Java's default double text, e.g. 1500.5 prints as "1500.5",
            // not through Utils.FormatoMoneda as the total does.
            holder.txtImporte.setText("Importe: " + result.get(pos).importe);
            holder.txtComision.setText("Comisión: " + result.get(pos). comision);
        }

        // The else branch is needed because a recycled row may still carry the highlight from
        // another position.
        if (selectedPos == pos) {

            rowView.setBackgroundColor(context.getResources().getColor(R.color.bg_color));

        } else {

            rowView.setBackgroundColor(Color.TRANSPARENT);
        }

        return rowView;
    }
}
