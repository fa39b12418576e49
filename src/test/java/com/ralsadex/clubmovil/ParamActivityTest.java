/*
 * Checks the parameters screen's connection test: with the supervisor's user, password and token
 * the last message reads as a correct connection, and after the password is changed, a second
 * click yields the connection error.
 */
package com.ralsadex.clubmovil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParamActivityTest extends ClubTestSupport {

    @Test
    public void laPruebaDeConexionDiceSiElServidorAceptaAlUsuario() throws Exception {
        MainActivity main = lanzar();
        ParamActivity param = abrirParametros(main, "supervisor", "super123", "TK-SUP-7731");
        param.btnTestConexion.performClick();
        esperar(() -> ultimoMensaje() != null);
        assertEquals("CONEXION CON SERVIDOR CORRECTO", ultimoMensaje());

        param.edPass.setText("otra");
        param.btnTestConexion.performClick();
        esperar(() -> ultimoMensaje().equals("ERROR AL CONECTAR CON SERVIDOR"));
    }
}
