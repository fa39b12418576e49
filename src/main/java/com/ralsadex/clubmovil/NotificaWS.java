/*
 * Carries one notification record for Gson, mapping the JSON keys id, usuario, sistema, mensaje
 * and tipo onto the same-named fields.
 */
package com.ralsadex.clubmovil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificaWS {

    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("usuario")
    @Expose
    public String usuario;
    @SerializedName("sistema")
    @Expose
    public String sistema;
    @SerializedName("mensaje")
    @Expose
    public String mensaje;
    @SerializedName("tipo")
    @Expose
    public int tipo;

}
