/*
 * Gson model of a seller: code and name, each read from its JSON key.
 */
package com.ralsadex.clubmovil;

import com.google.gson.annotations.SerializedName;

public class Vendedor {
    @SerializedName("codigo_vendedor")
    public String codigoVendedor;
    @SerializedName("nombre_vendedor")
    public String nombreVendedor;
}
