/*
 * Gson-mapped Cuota record read from the annotated JSON keys, plus a local selection flag that
 * ComprobanteCustomAdapter toggles through setChecked and getChecked.
 */
package com.ralsadex.clubmovil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Cuota {

    @SerializedName("cuota")
    @Expose
    public int cuota;
    @SerializedName("interes")
    @Expose
    public double interes;
    @SerializedName("importe")
    @Expose
    public double importe;

    @SerializedName("mora")
    @Expose
    public double mora;

    @SerializedName("periodo")
    @Expose
    public String periodo;

    @SerializedName("fecha_emision")
    @Expose
    public String fechaEmision;

    @SerializedName("fecha_vencimiento")
    @Expose
    public String fechaVencimiento;

    @SerializedName("desc_tipo_cuota")
    public String descTipoCuota;

    @SerializedName("fecha_pago")
    @Expose
    public String fechaPago;

    @SerializedName("codigo_cliente")
    @Expose
    public String codigoCliente;

    @SerializedName("tipo_cuota")
    @Expose
    public int tipoCuota;

    @SerializedName("estado")
    @Expose
    public String estado;
    /**
     * Keeps 0 when the JSON has no "renglon" key.
     */
    @SerializedName("renglon")
    public int renglon = 0;


    /**
     * Starts false for every new object, including each one Gson builds; only setChecked changes
     * it.
     */
    boolean sele = false;
    public void setChecked(boolean check){
        sele = check;
    }
    public boolean getChecked(){ return sele; }


}
