/*
 * Body posted to create a QR order: the company as reference, the POS external id, and the items.
 */
package com.ralsadex.clubmovil.mercadopago;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QrMP {
    @SerializedName("external_reference")
    @Expose
    public String external_reference;
    @SerializedName("pos")
    @Expose
    public String pos;
    @SerializedName("items")
    @Expose
    public List<ItemMP> items = null;
}
