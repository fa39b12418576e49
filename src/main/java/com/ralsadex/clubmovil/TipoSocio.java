/*
 * Gson model of a member type: numeric id and its description.
 */
package com.ralsadex.clubmovil;

import com.google.gson.annotations.SerializedName;

public class TipoSocio {
    @SerializedName("id")
    public int id;
    @SerializedName("descripcion")
    public String descripcion;
}
