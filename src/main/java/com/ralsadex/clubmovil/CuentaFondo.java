/*
 * Gson-mapped account entry that carries type, description, collection form, numeric code and
 * amount, plus optional lists of Cheque and Cupon details. Each field is read from the snake_case
 * JSON key in its annotation.
 */
package com.ralsadex.clubmovil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CuentaFondo {

    @SerializedName("tipo_cuenta")
    @Expose
    public String tipoCuenta;
    @SerializedName("desc_cuenta")
    @Expose
    public String descCuenta;
    @SerializedName("forma_cobro")
    @Expose
    public String formaCobro;
    @SerializedName("codigo_cuenta")
    @Expose
    public float codigoCuenta;
    @SerializedName("importe")
    @Expose
    public double importe;
    @SerializedName("datos_cheque")
    @Expose
    public List<Cheque> datosCheque = null;
    @SerializedName("datos_tarjeta")
    @Expose
    public List<Cupon> datosTarjeta = null;

}
