/*
 * Holds one commission settlement row as Gson reads it from the server's JSON; each SerializedName
 * gives the key a field is filled from, such as "tipo_comprobante" into tipoComprobante.
 */
package com.ralsadex.clubmovil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Liquidacion {
    @SerializedName("fecha")
    @Expose
    public String fecha;
    @SerializedName("tipo_comprobante")
    @Expose
    public String tipoComprobante;
    @SerializedName("numero_comprobante")
    @Expose
    public String numeroComprobante;
    @SerializedName("importe")
    @Expose
    public double importe;
    @SerializedName("comision")
    @Expose
    public double comision;
    @SerializedName("codigo_vendedor")
    @Expose
    public String codigoVendedor;
    @SerializedName("nombre_vendedor")
    @Expose
    public String nombreVendedor;
}
