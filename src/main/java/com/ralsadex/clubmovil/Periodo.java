package com.ralsadex.clubmovil;

import com.google.gson.annotations.SerializedName;

/**
 * One period of a member's installments (Cliente.periodosVencidos, Cliente.periodosPendientes).
 */
public class Periodo {
    @SerializedName("periodo")
    public String periodo;
}
