/*
 * Gson-mapped card voucher read from the annotated JSON keys, with three extra account fields that
 * have the same names and types as fields in CuentaFondo.
 */
package com.ralsadex.clubmovil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Cupon {


    @SerializedName("tipo_documento")
    @Expose
    public String tipoDocumento;
    @SerializedName("numero_documento")
    @Expose
    public String numeroDocumento;
    @SerializedName("importe")
    @Expose
    public double importe;
    @SerializedName("cupon")
    @Expose
    public int cupon;
    @SerializedName("cuotas")
    @Expose
    public int cuotas;
    @SerializedName("lote")
    @Expose
    public String lote;
    @SerializedName("codigo_autorizacion")
    @Expose
    public String codigoAutorizacion;



    /**
     * These three fields have no annotations, so Gson matches them by their Java names, and an
     * Expose-only Gson skips them.
     */
    public float codigoCuenta;
    public String descCuenta;
    public String tipoCuenta;

}
