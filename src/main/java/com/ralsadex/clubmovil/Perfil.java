/*
 * Gson model of the /club/perfil reply that MainActivity.getPerfil parses. Each field takes the
 * snake_case key in its annotation. Gson builds the object through its no-argument constructor, so
 * a key absent from the reply leaves the field's default.
 */
package com.ralsadex.clubmovil;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile of the logged-in user, loaded from the server by MainActivity. Strings default to "" and
 * lists to empty, so every screen can read them before the profile arrives.
 */
public class Perfil {
    @SerializedName("nombre_base")
    public String nombreBase = "";
    @SerializedName("nombre_empresa")
    public String nombreEmpresa = "";
    @SerializedName("cod_vendedor")
    public String codVendedor = "";
    /**
     * An int, unlike editaLeyenda, which arrives as a string.
     */
    @SerializedName("exige_firma")
    public int exigeFirma = 0;
    @SerializedName("edita_leyenda")
    public String editaLeyenda = "";
    /**
     * Five legends, each paired with the titulo_leyenda field of the same number.
     */
    @SerializedName("leyenda_1")
    public String leyenda1 = "";
    @SerializedName("leyenda_2")
    public String leyenda2 = "";
    @SerializedName("leyenda_3")
    public String leyenda3 = "";
    @SerializedName("leyenda_4")
    public String leyenda4 = "";
    @SerializedName("leyenda_5")
    public String leyenda5 = "";
    @SerializedName("titulo_leyenda_1")
    public String TituloLeyenda1 = "";
    @SerializedName("titulo_leyenda_2")
    public String TituloLeyenda2 = "";
    @SerializedName("titulo_leyenda_3")
    public String TituloLeyenda3 = "";
    @SerializedName("titulo_leyenda_4")
    public String TituloLeyenda4 = "";
    @SerializedName("titulo_leyenda_5")
    public String TituloLeyenda5 = "";
    @SerializedName("mp_sucursal")
    public String mpSucursal = "";
    @SerializedName("mp_caja")
    public String mpCaja = "";
    @SerializedName("usuarios")
    public List<Usuario> usuarios = new ArrayList<>();
    /**
     * The test shows a user with two sales profiles getting a picker when a collection starts, and
     * one with a single profile getting none.
     */
    @SerializedName("perfiles_ventas")
    public List<PerfilVenta> perfilesVentas = new ArrayList<>();
}
