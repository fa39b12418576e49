/*
 * Supplies the ListView rows for one page of Cliente records, each with the name, a multi-line
 * block of code, document, phones, e-mail, address and zone, and a photo. Inflated rows are
 * reused, and their child views are cached in a ViewHolder kept in the view's tag. The photo
 * starts as a placeholder, is replaced by the decoded Cliente.foto bytes when there are any, and
 * otherwise by the phone contact matched by mobile number. The row at selectedPos gets a highlight
 * background.
 */
package com.ralsadex.clubmovil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ClienteCustomAdapter extends BaseAdapter {
    static class ViewHolder {
        TextView txtNombre;
        TextView txtInfo;
        ImageView foto;
    }

    private List<Cliente> result;
    private LayoutInflater mInflater;
    /**
     * Read by getView to pick the highlighted row; it changes only through
     * setSelectedPosition_OLD.
     */
    private int selectedPos = -1; // init value for not-selected
    private Context context;

    /**
     * Keeps the given list as is; getView and getCount read it directly on each call.
     */
    public ClienteCustomAdapter(Context context, List<Cliente> result) {
        this.result = result;
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setSelectedPosition_OLD(int pos) {
        selectedPos = pos;
        // Forces the visible rows to be drawn again so the highlight moves to the new position.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPos;
    }

    @Override
    public int getCount() {
        return result.size();
    }

    @Override
    public Object getItem(int position) {
        if (result != null) {
            return result.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the list index, so ids change whenever the list is reloaded.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        /****
         * Se inflan todos los items utilizando un modelo ViewHolder, para no
         * realizar el findVierById() cada vez que se aplique el scroll. Si ya
         * existe el objeto (convertView) solo se setean los datoas, caso
         * contrario se crea una instancia del tipo ViewHloder
         *
         */
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_row_cliente, null);
            holder = new ViewHolder();

            holder.txtNombre = convertView.findViewById(R.id.it_nombre);
            holder.txtInfo = convertView.findViewById(R.id.it_info);
            holder.foto = convertView.findViewById(R.id.it_foto);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (result != null) {
            if (holder != null) {
                String formated = "Codigo: \t" + result.get(position).codigoCliente + "\n" +
                        "Documento: \t" + result.get(position).cuit + "\n" +
                        "Teléfono: \t" + result.get(position).telefono1 + "\n" +
                        "Teléfono Móvil: \t" + result.get(position).telefono_movil + "\n" +
                        "E-Mail: \t" + result.get(position).eMail + "\n" +
                        "Domicilio: \t" + result.get(position).domicilio + "\n" +
                        "\t" + result.get(position).codigoPostal + "\n" +
                        "\t" + result.get(position).localidad + "\n" +
                        "\t" + result.get(position).descProvincia + "\n" +
                        "\t" + result.get(position).descPais + "\n" +
                        "Zona: \t" + result.get(position).descZona;

                holder.txtNombre.setText((result.get(position).nombreCliente));
                holder.txtInfo.setText(formated);
                // The placeholder is set on every call so a reused row never keeps the previous
                // member's photo when no new image is found.
                holder.foto.setImageDrawable(context.getResources().getDrawable(R.mipmap.cliente_4848_blue));
                // The code expects foto to be non-null.
                byte[] imageAsBytes = Utils.decodeFoto(result.get(position).foto);
                // An empty or unreadable photo string gives no bytes. In that case the photo is
                // taken from the phone contacts, matched by mobile number.
                if (imageAsBytes != null && imageAsBytes.length>0) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                        Bitmap.createScaledBitmap(bitmap, 48, 48, true);
                        holder.foto.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        Log.e("REST", e.getMessage());
                    }
                } else {
                    //buscar en contactos
                    long ID = Utils.getContactIDFromNumber(result.get(position).telefono_movil, context);
                    // A positive id means a contact matched the mobile number; otherwise the
                    // placeholder stays.
                    if (ID > 0) {
                        Bitmap bitmap = Utils.openPhoto(ID, context);
                        if (bitmap != null) {
                            holder.foto.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        }

        // The background is set on every call, in both branches, because a reused row keeps the
        // colour of the row it showed before.
        if (selectedPos == position) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_color));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);// default item selector with shade of grey is deactivated
        }
        return convertView;
    }

}
