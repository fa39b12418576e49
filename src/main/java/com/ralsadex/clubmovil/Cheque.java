/*
 * Gson model of the cheque data held in Valor.cheque: bank code and name, cheque number and due
 * date, each read from its JSON key.
 */
package com.ralsadex.clubmovil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Cheque {
    @SerializedName("codigo_banco")
    @Expose
    public String codigoBanco;
    @SerializedName("desc_banco")
    @Expose
    public String descBanco;
    @SerializedName("numero_cheque")
    @Expose
    public String numeroCheque;
    @SerializedName("vencimiento")
    @Expose
    public String vencimiento;
}
