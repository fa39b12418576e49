package com.ralsadex.clubmovil;

/**
 * A line of Comprobante.detalle. The collection of installments sends none.
 */
public class Detalle {
}
