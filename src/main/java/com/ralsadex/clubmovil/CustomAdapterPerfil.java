/*
 * Binds PerfilVenta items to rows showing a description and a labeled code, with one row
 * highlighted through setSelectedPosition. Like the other adapters here, it stores the index,
 * calls notifyDataSetChanged, and getView colors the matching row with bg_color and the rest
 * transparent. Each row keeps its ViewHolder in its tag, so recycled rows skip the findViewById
 * lookups.
 */
package com.ralsadex.clubmovil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomAdapterPerfil extends BaseAdapter {

    private int selectedPos = -1;
    private final Context context;
    private final LayoutInflater mInflater;
    /**
     * The reference is final, but the list contents can still change; the list view only redraws
     * them after notifyDataSetChanged.
     */
    private final List<PerfilVenta> result;

    public CustomAdapterPerfil(Context c, List<PerfilVenta> results) {
        result = results;
        this.context = c;
        mInflater = LayoutInflater.from(c);
    }

    //method to set the clicked position in activity
    public void setSelectedPosition(int position){
        selectedPos = position;
        // Triggers getView for visible rows, so the highlight moves from the old row to the new
        // one.
        notifyDataSetChanged();
    }


    //method to get the clicked position
    public int getSelectedPosition(){
        // Returns -1 until a position has been set.
        return selectedPos;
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
        // The position doubles as the id.
        return p;
    }


    /*private view holder class*/
    static class ViewHolder {
        TextView txtCodigo;
        TextView txtDescripcion;
    }



    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates and looks up the views only for a new row; a recycled row reuses the holder
        // kept in its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_row_view_perfil, null);
            holder = new ViewHolder();
            holder.txtDescripcion = convertView.findViewById(R.id.et_descripcion);
            holder.txtCodigo = convertView.findViewById(R.id.et_codigo);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem returns null only when the list is null, and in that case the else branch below
        // blanks both fields instead of reading pv.
        PerfilVenta pv = (PerfilVenta)getItem(position);

        if (result!=null)
        {
            holder.txtDescripcion.setText(pv.descPerfil);
            // For example, a codigoPerfilVenta of 7 shows as "Código Perfil: 7".
            holder.txtCodigo.setText("Código Perfil: " + pv.codigoPerfilVenta);

        } else
        {
            holder.txtDescripcion.setText("");
            holder.txtCodigo.setText("");
        }

        // Both branches set the background because a recycled row may still carry the highlight
        // from its previous position.
        if(selectedPos == position){
            convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_color));
        }
        else{
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }


        return convertView;
    }
}
