/*
 * Tests how MainActivity starts: loading the profile and opening each menu screen, saved settings
 * coming back on a new launch, and the local-password and biometric gates that keep the menu
 * hidden until they are passed. Each gate is switched on through the static MainActivity.param
 * before lanzar starts the activity.
 */
package com.ralsadex.clubmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class MainActivityTest extends ClubTestSupport {

    @Test
    public void arrancaCargaElPerfilYSuMenuAbreCadaPantalla() throws Exception {
        MainActivity main = iniciarSupervisor();
        // Once the profile loads, the profile panel's text begins with the club's name.
        esperar(() -> texto(main, R.id.etPerfil).startsWith("Club Atlético Demo"));
        assertEquals("supervisor", MainActivity.perfil.usuarios.get(0).CodigoUsuario);

        // abrir asserts which class each menu button starts and builds that screen.
        abrir(main, main.btnClientes, ClienteActivity.class);
        abrir(main, main.btnComprobantes, ComprobanteConsultaActivity.class);
        abrir(main, main.btnLiquidaciones, LiquidacionConsultaActivity.class);
        abrir(main, main.btnParametros, ParamActivity.class);
        abrir(main, main.btnOffLine, OpenFile.class);
    }

    @Test
    public void losParametrosGrabadosVuelvenAlReiniciar() throws Exception {
        MainActivity main = lanzar();
        // Settings for cobrador1 are saved through ParamActivity; handing its OK result back to
        // main makes main reload the profile, whose seller code for this user is 2.
        ParamActivity param = abrirParametros(main, "cobrador1", "cobra123", "TK-COB-2210");
        shadowOf(param).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(param).getResultCode());
        shadowOf(main).receiveResult(ultimoIntent, Activity.RESULT_OK, null);
        esperar(() -> MainActivity.perfil.codVendedor.equals("2"));

        // Clearing the static settings before launching again shows that they come back from what
        // the save stored.
        MainActivity.param = new Parametros();
        lanzar();
        assertEquals(club.url(), MainActivity.param.URL);
        assertEquals("cobrador1", MainActivity.param.User);
        assertEquals("cobra123", MainActivity.param.Password);
        assertEquals("TK-COB-2210", MainActivity.param.Token);
    }

    @Test
    public void conClaveLocalSoloEntraConEsaClave() throws Exception {
        // A local password hides the menu behind the login panel; a wrong key shows an error and
        // keeps the menu hidden.
        MainActivity.param.localPassword = "4321";
        MainActivity main = lanzar();
        assertEquals(View.GONE, main.pnMenu.getVisibility());
        assertEquals(View.VISIBLE, main.pnLogin.getVisibility());

        ((EditText) main.findViewById(R.id.edClave)).setText("1234");
        main.btnIngresar.performClick();
        assertEquals("Clave Incorrecta", ultimoMensaje());
        assertEquals(View.GONE, main.pnMenu.getVisibility());

        ((EditText) main.findViewById(R.id.edClave)).setText("4321");
        main.btnIngresar.performClick();
        assertEquals(View.VISIBLE, main.pnMenu.getVisibility());
        assertTrue(main.pnLogin.getVisibility() == View.GONE);
    }

    @Test
    public void conBiometriaSoloEntraTrasElReconocimiento() throws Exception {
        MainActivity.param.BiometricsAuth = true;
        MainActivity main = lanzar();
        assertEquals(View.GONE, main.pnMenu.getVisibility());
        // A successful biometric session shows the menu.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(View.VISIBLE, main.pnMenu.getVisibility());

        // The prompt of a second launch is cancelled, so that activity finishes without showing
        // the menu.
        MainActivity otra = lanzar();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelado");
        idle();
        assertTrue(otra.isFinishing() && otra.pnMenu.getVisibility() == View.GONE);
    }
}
