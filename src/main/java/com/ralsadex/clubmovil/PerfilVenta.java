package com.ralsadex.clubmovil;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Sales profile: the fund accounts a collection may take values in.
 */
public class PerfilVenta {
    @SerializedName("desc_perfil")
    public String descPerfil;
    @SerializedName("codigo_perfil_venta")
    public int codigoPerfilVenta;
    @SerializedName("cuentas_fondo")
    public List<CuentaFondo> cuentasFondo = null;
}
