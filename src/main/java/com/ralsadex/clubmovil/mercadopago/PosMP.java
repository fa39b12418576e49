/*
 * Point-of-sale record: name labels the till, qr.image is the URL of the QR picture downloaded,
 * and external_id goes into each order.
 */
package com.ralsadex.clubmovil.mercadopago;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PosMP {

    @SerializedName("external_id")
    @Expose
    public String external_id;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("external_store_id")
    @Expose
    public String external_store_id;
    @SerializedName("qr")
    @Expose
    public QR qr;

    class QR{
        @SerializedName("image")
        @Expose
        public  String image;
    }
}
