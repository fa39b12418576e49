/*
 * Renders OpenFile's entry list in a ListView, one row per string, showing the name and a database
 * icon for entries that are files.
 */
package com.ralsadex.clubmovil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class OpenFileCustomAdapter extends BaseAdapter {

    /**
     * Holds the list passed in, not a copy. OpenFile passes its listItems, which it clears and
     * refills before building each adapter.
     */
    ArrayList<String> result;
    Context context;
    /**
     * Each adapter inflates with the context it was made with.
     */
    private LayoutInflater inflater = null;

    public OpenFileCustomAdapter(Context c, ArrayList<String> results) {
        result = results;
        context = c;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return result.size();
    }

    @Override
    public Object getItem(int i) {
        if (result!=null) return result.get(i);
        else return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView tv;
        ImageView img;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row and does not reuse convertView, so every row gets its own
        // Holder.
        Holder holder = new Holder();
        View rowView;

        rowView = inflater.inflate(R.layout.custom_row_view_open_file, null);

        holder.tv = (TextView) rowView.findViewById(R.id.textView1);
        holder.img = (ImageView) rowView.findViewById(R.id.imageView1);

        if (result!=null && result.size()>0) {
            holder.tv.setText(result.get(position));

            // Entries ending in "/" are folders and keep the image from the row layout; all other
            // entries get the database icon.
            if (!result.get(position).endsWith("/")) {
                holder.img.setImageResource(R.mipmap.database_icon);
            }
        }

        return rowView;
    }

}
