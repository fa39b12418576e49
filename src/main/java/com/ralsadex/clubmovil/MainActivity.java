/*
 * On create it restores the saved Parametros and reopens the shared database. It then picks one of
 * three ways in, the biometric prompt, the password panel or none, and all of them end in
 * ingresar. ingresar shows the menu and fetches the profile, and the menu buttons open the other
 * screens, two of them for a result. A result from the settings screen saves param and fetches the
 * profile again, and a result from the file picker swaps in the offline database. getToken is
 * static and reads only param.
 */
package com.ralsadex.clubmovil;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Start screen. It keeps the settings across restarts, asks the local password or the biometric
 * prompt when they are set, loads the user's profile and opens the other screens. The statics pass
 * the settings, the profile and the current choices between screens.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Replaced as a whole from the saved JSON in onCreate, and written back to preferences after
     * the settings screen returns RESULT_OK.
     */
    public static Parametros param = new Parametros();
    /**
     * One handle for all screens. onCreate and abrirOffLine close it and open a new one, so code
     * must read MainActivity.db each time and not keep its own copy.
     */
    public static SQLiteDatabase db;
    /**
     * Replaced only when the profile reply parses to a non-null Perfil, so it is never null.
     */
    public static Perfil perfil = new Perfil();
    /**
     * In this class it is only ever set to 1, by abrirOffLine after a successful copy;
     * mostrarPerfil shows the offline mode while it is 1.
     */
    public static int OFF_LINE = 0;
    public static String tipo_comprobante = "FAC";
    /**
     * GMapsActivity reads its address fields directly, so this must be set before that screen
     * opens.
     */
    public static Cliente sel_cliente;
    /**
     * The collection being built; the test shows the member menu setting its customer code and
     * sales profile before ComprobanteActivity opens.
     */
    public static Comprobante comprobante = new Comprobante();
    public static List<Cuota> cuotas_comprobante = new ArrayList<>();
    /**
     * OpenFile lists only the files whose name starts with this.
     */
    public static String filename_prefix = "clubmovil";

    /**
     * Request codes that let onActivityResult tell which child screen returned.
     */
    static final int REQUEST_PARAM = 1;
    static final int REQUEST_OPEN_FILE = 2;
    /**
     * Name of the preferences file; its key "param" holds the settings as Gson JSON.
     */
    static final String PREFS = "clubmovil";

    TextView etPerfil;
    LinearLayout pnLogin, pnMenu;
    EditText edClave;
    Button btnIngresar, btnClientes, btnComprobantes, btnLiquidaciones, btnParametros, btnOffLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utils.setActivityTitle(this, "Club Móvil");

        etPerfil = findViewById(R.id.etPerfil);
        pnLogin = findViewById(R.id.pnLogin);
        pnMenu = findViewById(R.id.pnMenu);
        edClave = findViewById(R.id.edClave);
        btnIngresar = findViewById(R.id.btnIngresar);
        btnClientes = findViewById(R.id.btnClientes);
        btnComprobantes = findViewById(R.id.btnComprobantes);
        btnLiquidaciones = findViewById(R.id.btnLiquidaciones);
        btnParametros = findViewById(R.id.btnParametros);
        btnOffLine = findViewById(R.id.btnOffLine);
        for (Button b : new Button[]{btnIngresar, btnClientes, btnComprobantes, btnLiquidaciones, btnParametros, btnOffLine})
            b.setOnClickListener(this);

        // The "" default means nothing was saved, so param keeps its defaults.
        String json = getSharedPreferences(PREFS, MODE_PRIVATE).getString("param", "");
        if (!json.equals(""))
            param = new Gson().fromJson(json, Parametros.class);
        // db is static and may still be open from an earlier instance of this screen, so it is
        // closed before the helper opens it again.
        if (db != null)
            db.close();
        db = new DatabaseHelper(this).getWritableDatabase();

        // The menu stays hidden until the local password or the biometric prompt is passed.
        pnMenu.setVisibility(View.GONE);
        pnLogin.setVisibility(View.GONE);
        // Biometrics take precedence: with BiometricsAuth on, localPassword is never asked. With
        // biometrics off and an empty localPassword, the user goes straight in.
        if (param.BiometricsAuth)
            autenticarBiometrico();
        else if (!param.localPassword.equals(""))
            pnLogin.setVisibility(View.VISIBLE);
        else
            ingresar();
    }

    /**
     * The common end of every way in; the profile is requested only from here or after settings
     * change, so nothing is fetched before authentication.
     */
    void ingresar() {
        pnLogin.setVisibility(View.GONE);
        pnMenu.setVisibility(View.VISIBLE);
        getPerfil();
    }

    void autenticarBiometrico() {
        // The main executor delivers the callbacks on the UI thread, so ingresar can change views.
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        ingresar();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        // Any error, including the user cancelling, closes this screen. A single
                        // rejected fingerprint goes to onAuthenticationFailed, left at its empty
                        // default, so the prompt stays up for another try.
                        finish();
                    }
                });
        // With DEVICE_CREDENTIAL allowed, the device PIN or pattern can stand in for biometrics,
        // and the builder must get no negative button, which is why none is set.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Club Móvil")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build());
    }

    @Override
    public void onClick(View v) {
        // These are separate ifs, but v is at most one of the buttons, so only one branch acts.
        if (v == btnIngresar) {
            // An exact, case-sensitive match with the stored password. The panel only shows when
            // localPassword is not empty.
            if (edClave.getText().toString().equals(param.localPassword))
                ingresar();
            else
                Utils.showMessage(this, "Clave Incorrecta");
        }
        if (v == btnClientes)
            startActivity(new Intent(this, ClienteActivity.class));
        if (v == btnComprobantes)
            startActivity(new Intent(this, ComprobanteConsultaActivity.class));
        if (v == btnLiquidaciones)
            startActivity(new Intent(this, LiquidacionConsultaActivity.class));
        // Only these two screens report back; the others need nothing from onActivityResult.
        if (v == btnParametros)
            startActivityForResult(new Intent(this, ParamActivity.class), REQUEST_PARAM);
        if (v == btnOffLine)
            startActivityForResult(new Intent(this, OpenFile.class), REQUEST_OPEN_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child changes nothing: the settings are not saved and no file is opened.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == REQUEST_PARAM) {
            // Saved at once so the changed settings survive a restart, then the profile is fetched
            // again because the URL or user may have changed.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("param", new Gson().toJson(param)).apply();
            getPerfil();
        }
        // OpenFile returns the chosen path in the "fileName" extra.
        if (requestCode == REQUEST_OPEN_FILE)
            abrirOffLine(data.getStringExtra("fileName"));
    }

    /**
     * Copies the chosen file over the offline database and reopens it; the member search then
     * reads it.
     */
    void abrirOffLine(String fileName) {
        // Closed first so the file can be deleted and replaced while no handle holds it.
        db.close();
        File destino = getDatabasePath(DatabaseHelper.DATABASE_NAME);
        // deleteDatabase also removes the journal and WAL side files, so none of the old ones get
        // paired with the copied file.
        SQLiteDatabase.deleteDatabase(destino);
        try {
            // Files.copy fails when the target exists; the delete above makes room for it.
            Files.copy(new File(fileName).toPath(), destino.toPath());
            // Set only after a successful copy; on failure the mode stays as it was and only the
            // message shows.
            OFF_LINE = 1;
        } catch (IOException e) {
            Log.e("REST", "abrirOffLine: " + e.getMessage());
            Utils.showMessage(this, "Error al abrir " + fileName);
        }
        // Reopened in both cases, so the other screens never find db closed.
        db = new DatabaseHelper(this).getWritableDatabase();
        mostrarPerfil();
    }

    /**
     * Volley runs the request off the UI thread and delivers both callbacks on the main thread, so
     * they may set views.
     */
    void getPerfil() {
        Utils.getRequestQueue(this).add(new CustomStringRequest(Request.Method.GET,
                param.URL + "/club/perfil", param, response -> {
                    // An empty body parses to null; that keeps the earlier profile instead of
                    // clearing it.
                    Perfil p = new Gson().fromJson(response, Perfil.class);
                    if (p != null)
                        perfil = p;
                    mostrarPerfil();
                }, error -> {
                    Log.e("REST", "error:" + error.getMessage());
                    // perfil is left as it was, so the other screens still see the last profile or
                    // the defaults.
                    etPerfil.setText("Sin conexión con el servidor");
                }));
    }

    void mostrarPerfil() {
        // Example: company "Empresa", user "cobrador1", offline gives three lines: "Empresa",
        // "Usuario: cobrador1", "Modo: Off Line".
        etPerfil.setText(perfil.nombreEmpresa + "\nUsuario: " + param.User
                + (OFF_LINE == 1 ? "\nModo: Off Line" : ""));
    }

    /**
     * param.getUUID() enciphered with AES under a key drawn from param.getRandomSecretKey(), in
     * URL-safe Base64. The server, knowing the same key, checks it against the id it comes with.
     */
    public static String getToken() {
        try {
            // The key is the first 16 bytes of the secret's SHA-256, which gives AES-128 whatever
            // the length of the secret.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(param.getRandomSecretKey().getBytes(StandardCharsets.UTF_8)), 16);
            // ECB with PKCS5 padding: the same UUID and secret always give the same token. A
            // 36-character UUID string pads to 48 bytes, three blocks, which encode to 64 Base64
            // characters.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // URL_SAFE uses - and _ in place of + and /, and NO_PADDING drops the trailing =, so
            // the token fits a URL or header as it is; NO_WRAP keeps it on one line.
            return Base64.encodeToString(cipher.doFinal(param.getUUID().getBytes(StandardCharsets.UTF_8)),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (GeneralSecurityException e) {
            Log.e("REST", "getToken: " + e.getMessage());
            // Callers get an empty token instead of an exception.
            return "";
        }
    }
}
