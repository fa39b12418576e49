package com.ralsadex.clubmovil;

/**
 * One payment value of a collection. cheque is set for cheque accounts ("C"), cupon for card
 * accounts ("T"), and idMercadoPagoQR once a Mercado Pago order of this value is paid.
 */
public class Valor {
    public float codigoCuenta;
    public String descCuenta;
    public double importe;
    public String tipoCuenta;
    public String formaCobro;
    public Cupon cupon;
    public Cheque cheque;
    public String idMercadoPagoQR = "";
}
