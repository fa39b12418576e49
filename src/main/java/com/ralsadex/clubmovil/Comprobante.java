/*
 * Gson model of one voucher as the server sends it: header, total, five legend lines, an optional
 * PDF and signature string, and nested lines, instalments, client data and fund accounts. @Expose
 * marks the fields kept by a Gson built with excludeFieldsWithoutExposeAnnotation. A plain new
 * Gson() reads and writes every field.
 */
package com.ralsadex.clubmovil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Comprobante {
    @SerializedName("nombre_cliente")
    public String nombreCliente;
    @SerializedName("domicilio")
    public String domicilio;
    @SerializedName("localidad")
    public String localidad;
    @SerializedName("cuit")
    public String cuit;

    @Expose
    @SerializedName("tipo_comprobante")
    public String tipoComprobante;
    @Expose
    @SerializedName("talonario")
    public int talonario;
    @Expose
    @SerializedName("numero_comprobante")
    public String numeroComprobante;
    @Expose
    @SerializedName("codigo_cliente")
    public String codigoCliente;
    @Expose
    @SerializedName("fecha")
    public String fecha;
    @Expose
    @SerializedName("total")
    public double total;
    @Expose
    @SerializedName("codigo_perfil")
    public int codigoPerfil;
    @Expose
    @SerializedName("leyenda_1")
    public String leyenda1;
    @Expose
    @SerializedName("leyenda_2")
    public String leyenda2;
    @Expose
    @SerializedName("leyenda_3")
    public String leyenda3;
    @Expose
    @SerializedName("leyenda_4")
    public String leyenda4;
    @Expose
    @SerializedName("leyenda_5")
    public String leyenda5;

    /**
     * Gson builds the object through its no-argument constructor, so initialisers such as this
     * empty string survive when the key is missing.
     */
    @SerializedName("pdf")
    public String pdf = "";

    @Expose
    @SerializedName("firma")
    public String firma="";
    @Expose
    @SerializedName("detalle")
    public List<Detalle> detalle=null;
    @Expose
    @SerializedName("cuotas")
    public List<Cuota> cuotas=null;

    @Expose
    @SerializedName("datos_cliente")
    public Cliente datosCliente = null;
    @Expose
    @SerializedName("cuentas_fondo")
    public List<CuentaFondo> valores = null;

    public PerfilVenta perfilVenta = null;
}
