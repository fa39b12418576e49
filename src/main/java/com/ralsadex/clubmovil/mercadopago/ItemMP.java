/*
 * One line item of a QR payment order; grabarMercadoPagoQR fills it with the customer code, a
 * title, the amount and quantity 1, and Gson writes each field under its JSON key.
 */
package com.ralsadex.clubmovil.mercadopago;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemMP {

    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("unit_price")
    @Expose
    public double unit_price;
    @SerializedName("quantity")
    @Expose
    public double quantity;
    @SerializedName("picture_url")
    @Expose
    public String picture_url;
    @SerializedName("id")
    @Expose
    public String id;
}
