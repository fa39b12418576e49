package com.ralsadex.clubmovil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParamActivityTest extends ClubTestSupport {

    @Test
    public void laPruebaDeConexionDiceSiElServidorAceptaAlUsuario() throws Exception {
        MainActivity main = lanzar();
        ParamActivity param = abrir(main, main.btnParametros, ParamActivity.class);
        param.edURL.setText(club.url());
        param.edUser.setText("supervisor");
        param.edPass.setText("super123");
        param.edToken.setText("TK-SUP-7731");
        param.btnTestConexion.performClick();
        esperar(() -> ultimoMensaje() != null);
        assertEquals("CONEXION CON SERVIDOR CORRECTO", ultimoMensaje());

        param.edPass.setText("otra");
        param.btnTestConexion.performClick();
        esperar(() -> ultimoMensaje().equals("ERROR AL CONECTAR CON SERVIDOR"));
    }
}
