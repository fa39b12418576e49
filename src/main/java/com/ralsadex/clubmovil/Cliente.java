package com.ralsadex.clubmovil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of one club member. foto and telefono_movil default to "" because the screens read
 * them without null checks.
 */
public class Cliente {

    @SerializedName("codigo_cliente")
    @Expose
    public String codigoCliente;
    @SerializedName("nombre_cliente")
    @Expose
    public String nombreCliente;
    @SerializedName("cuit")
    @Expose
    public String cuit;
    @SerializedName("telefono1")
    @Expose
    public String telefono1;
    @SerializedName("telefono_movil")
    @Expose
    public String telefono_movil = "";
    @SerializedName("e_mail")
    @Expose
    public String eMail;
    @SerializedName("domicilio")
    @Expose
    public String domicilio;
    @SerializedName("codigo_postal")
    @Expose
    public String codigoPostal;
    @SerializedName("localidad")
    @Expose
    public String localidad;
    @SerializedName("desc_provincia")
    @Expose
    public String descProvincia;
    @SerializedName("desc_pais")
    @Expose
    public String descPais;
    @SerializedName("desc_zona")
    @Expose
    public String descZona;
    @SerializedName("foto")
    public String foto = "";
    @SerializedName("notas")
    @Expose
    public String notas;
    @SerializedName("observaciones")
    @Expose
    public String observaciones;

    /**
     * The server leaves these lists out when they are empty, so they stay null.
     */
    @SerializedName("cuotas_vencidas")
    public List<Cuota> cuotasVencidas = null;
    @SerializedName("periodos_vencidos")
    public List<Periodo> periodosVencidos = null;
    @SerializedName("periodos_pendientes")
    public List<Periodo> periodosPendientes = null;
}
