package com.ralsadex.clubmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import clubstub.ClubServer;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Starts the club server stand-in for each test and drives the app as a user does: from the
 * manifest's launcher activity through the screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClubTestSupport {

    ClubServer club;
    /** The intent abrir() built its activity from, for handing back that activity's result. */
    static Intent ultimoIntent;
    /** The controller of the activity buildStarted() built last. */
    static ActivityController<?> ultimoControlador;

    @Before
    public void iniciarServidor() throws IOException {
        club = new ClubServer();
        club.start(0);
        MainActivity.param = new Parametros();
        MainActivity.perfil = new Perfil();
        MainActivity.comprobante = new Comprobante();
        MainActivity.OFF_LINE = 0;
    }

    @After
    public void detenerServidor() throws IOException {
        club.detener();
    }

    /** The app's launcher activity, started as Android starts it. */
    static MainActivity lanzar() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralsadex.clubmovil");
        Class<?> clase = Class.forName(launcher.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(clase.asSubclass(Activity.class), launcher).setup().get();
    }

    /** Logs in with the stand-in's URL and waits for the user's profile. */
    MainActivity iniciarSesion(String usuario, String clave, String token) throws Exception {
        MainActivity.param.URL = club.url();
        MainActivity.param.User = usuario;
        MainActivity.param.Password = clave;
        MainActivity.param.Token = token;
        MainActivity main = lanzar();
        esperar(() -> !MainActivity.perfil.nombreBase.isEmpty());
        return main;
    }

    /** Opens the settings from the menu and types the stand-in's URL and a user into them. */
    ParamActivity abrirParametros(MainActivity main, String usuario, String clave, String token) {
        ParamActivity param = abrir(main, main.btnParametros, ParamActivity.class);
        param.edURL.setText(club.url());
        param.edUser.setText(usuario);
        param.edPass.setText(clave);
        param.edToken.setText(token);
        return param;
    }

    MainActivity iniciarSupervisor() throws Exception {
        return iniciarSesion("supervisor", "super123", "TK-SUP-7731");
    }

    /** Clicks view, then builds the activity it started. */
    static <T extends Activity> T abrir(Activity desde, View view, Class<T> clase) {
        view.performClick();
        idle();
        return buildStarted(desde, clase);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: the server's answers arrive on it. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10_000;
        idle();
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite)
                throw new AssertionError("timed out");
            Thread.sleep(10);
            idle();
        }
    }

    /** Message of the latest Utils.showMessage dialog, or null. */
    static String ultimoMensaje() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Long-presses a shown row of the list and picks entry opcion of the context menu. */
    static void menuContextual(ListView lv, int posicion, int opcion) {
        idle();
        View fila = lv.getChildAt(posicion - lv.getFirstVisiblePosition());
        lv.showContextMenuForChild(fila);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(opcion);
        idle();
    }

    /** Runs the action, then waits for the member list it loads. */
    static void cargar(ClienteActivity act, Runnable accion) throws InterruptedException {
        accion.run();
        idle();
        esperar(() -> !act.mostrando_datos);
    }

    ClienteActivity abrirSocios(MainActivity main) throws InterruptedException {
        ClienteActivity act = abrir(main, main.btnClientes, ClienteActivity.class);
        esperar(() -> act.cboTipoSocio.getCount() > 0 && !act.mostrando_datos && act.result != null);
        calmar(); // each spinner reloads the list once it is filled
        esperar(() -> !act.mostrando_datos);
        return act;
    }

    /** Builds the activity that desde started last, which must be of class clase. */
    static <T extends Activity> T buildStarted(Activity desde, Class<T> clase) {
        ultimoIntent = shadowOf(desde).getNextStartedActivity();
        assertEquals(clase.getName(), ultimoIntent.getComponent().getClassName());
        ActivityController<T> controlador = Robolectric.buildActivity(clase, ultimoIntent).setup();
        ultimoControlador = controlador;
        return controlador.get();
    }

    /** Volley's network threads now running: a request queue starts four. */
    static long hilosDeVolley() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /** Points the app at a server on 127.0.0.1 that gives body, with no other header, to one request. */
    static MockWebServer servidorQueResponde(String body) throws IOException {
        MockWebServer otro = new MockWebServer();
        otro.enqueue(new MockResponse().setBody(body));
        otro.start(InetAddress.getByName("127.0.0.1"), 0);
        MainActivity.param.URL = "http://127.0.0.1:" + otro.getPort();
        return otro;
    }

    /** Opens the collection of a member with overdue installments from its context menu. */
    ComprobanteActivity abrirCobro(MainActivity main, String codigo, boolean elegirPerfil) throws InterruptedException {
        ClienteActivity act = abrirSocios(main);
        act.edBuscar.setText(codigo);
        cargar(act, () -> act.btnBuscar.performClick());
        menuContextual(act.lvGrilla, 0, 0);
        if (elegirPerfil)
            shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvPerfil)).performItemClick(0);
        esperar(() -> shadowOf(act).peekNextStartedActivity() != null);
        ComprobanteActivity comp = buildStarted(act, ComprobanteActivity.class);
        esperar(() -> comp.lvGrilla.getAdapter() != null && comp.lvGrilla.getAdapter().getCount() > 0);
        calmar(); // onCreate and the period spinner's first selection each load the installments
        return comp;
    }

    /** Lets the answers of loads still under way land. */
    static void calmar() throws InterruptedException {
        Thread.sleep(500);
        idle();
    }

    /** Posts a voucher of the member's first pending installment, paid in cash, as the app posts it. */
    void grabarComprobante(String codigo, String usuario, String clave, String token) throws IOException {
        Comprobante comp = new Comprobante();
        comp.codigoCliente = codigo;
        comp.fecha = Utils.getCurrentDate();
        comp.cuotas = Collections.singletonList(new Gson().fromJson(club.cuotasPendientes(codigo).get(0), Cuota.class));
        comp.total = comp.cuotas.get(0).importe + comp.cuotas.get(0).interes;
        CuentaFondo efectivo = new CuentaFondo();
        efectivo.codigoCuenta = 1;
        efectivo.tipoCuenta = "E";
        efectivo.importe = comp.total;
        comp.valores = Collections.singletonList(efectivo);
        String body = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(comp);
        Request post = new Request.Builder()
                .url(club.url() + "/club/cobro_cuotas?nombre_base=club_demo&id=" + MainActivity.param.getUUID()
                        + "&cipher_text=" + MainActivity.getToken())
                .header("Authorization", Credentials.basic(usuario, clave)).header("Token", token)
                .post(RequestBody.create(body, MediaType.get("application/json"))).build();
        try (Response r = new OkHttpClient().newCall(post).execute()) {
            assertEquals(200, r.code());
        }
    }
}
