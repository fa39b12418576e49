/*
 * Store record; only name is read, to label the branch field.
 */
package com.ralsadex.clubmovil.mercadopago;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StoreMP {

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("external_id")
    @Expose
    public String external_id;

}
