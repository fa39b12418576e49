/*
 * Edits the app's connection settings held in the shared MainActivity.param: server URL, user,
 * password, token, local password, Bluetooth printer and biometric login. Fields are filled from
 * param on create, and the save menu action copies them back, sets RESULT_OK and closes the
 * screen. The test button sends a GET to the typed URL's /estado_servidor path using the values
 * currently on screen. The Volley callbacks post code 5040 or 5050 to handler, which shows the
 * outcome.
 */
package com.ralsadex.clubmovil;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONObject;

public class ParamActivity extends AppCompatActivity
        implements View.OnClickListener {

    EditText edURL, edUser, edPass, edToken, edLocalPass;
    Button btnTestConexion;
    Spinner cboPrinterBT;
    Context context;
    CheckBox opBiometricsAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param);
        Utils.setActivityTitle(this,"Parámetros");

        edURL = (EditText) findViewById(R.id.edURL);
        edUser = (EditText) findViewById(R.id.edUser);
        edPass = (EditText) findViewById(R.id.edPass);
        edToken = (EditText) findViewById(R.id.edToken);
        edLocalPass = (EditText) findViewById(R.id.edLocalPass);
        btnTestConexion = (Button) findViewById(R.id.btnTestConexion);
        btnTestConexion.setOnClickListener(this);

        edURL.setText(MainActivity.param.URL);
        edUser.setText(MainActivity.param.User);
        edPass.setText(MainActivity.param.Password);
        edToken.setText(MainActivity.param.Token);
        edLocalPass.setText(MainActivity.param.localPassword);

        cboPrinterBT = (Spinner)findViewById(R.id.cboPrinterBT);

        // Each pair is a label and a key: the blank entry has key "0" and the printer entry has
        // key "1". The chosen key is what the save action stores in PrinterBT.
        final String[][] printerBTValueList = {{"",  "0"},
                {"Voxlink BT Printer", "1"}
        };
        Utils.fillSpinner(cboPrinterBT, printerBTValueList);
        Utils.setSpinner(cboPrinterBT, MainActivity.param.PrinterBT);

        opBiometricsAuth = (CheckBox) findViewById(R.id.opBiometricsAuth);
        // The checkbox starts hidden but keeps the saved value. It is shown only on Android 11
        // (API R) or later, and only when the device can authenticate with strong biometrics or a
        // device credential; any other canAuthenticate result leaves it hidden.
        opBiometricsAuth.setVisibility(View.GONE);
        opBiometricsAuth.setChecked(MainActivity.param.BiometricsAuth);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {

            BiometricManager biometricManager = BiometricManager.from(this);
            switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    opBiometricsAuth.setVisibility(View.VISIBLE);
                    break;
            }
        }

        context=this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_param, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {

            // Every field is copied back, so blank entries overwrite saved values with empty
            // strings.
            MainActivity.param.URL = edURL.getText().toString();
            MainActivity.param.User = edUser.getText().toString();
            MainActivity.param.Password = edPass.getText().toString();
            MainActivity.param.Token = edToken.getText().toString();
            MainActivity.param.localPassword = edLocalPass.getText().toString();
            MainActivity.param.PrinterBT = ((RegSpinner)cboPrinterBT.getSelectedItem()).key;
            MainActivity.param.BiometricsAuth = opBiometricsAuth.isChecked();

            // RESULT_OK tells the caller the settings changed. Leaving with Back skips this block,
            // so param is left untouched.
            setResult(RESULT_OK, null);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)  {

        if (v == btnTestConexion) {
            testConexion();
            return;
        }

    }

    //Muestra el resultado de la prueba de conexion (5040: correcto, 5050: error)
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // Messages come from the request callbacks. Any code other than 5040 and 5050 is
            // ignored, and every message is reported as handled.
            switch (msg.what) {

                case 5040:
                    Utils.showMessage(context, "CONEXION CON SERVIDOR CORRECTO");

                    break;

                case 5050:
                    Utils.showMessage(context, "ERROR AL CONECTAR CON SERVIDOR");
                    break;

            }
            return true;
        }

    });

    /**
     * Tests the values typed on screen rather than the saved ones, so a connection can be checked
     * before saving; a throwaway Parametros carries the credentials to CustomStringRequest.
     */
    void testConexion() {

        try {

            //Esto se hace para saber si la clave es correcta
            RequestQueue queue = Utils.getRequestQueue(this);

            final String URL = edURL.getText().toString() + "/estado_servidor";

            Parametros p = new Parametros();
            p.User = edUser.getText().toString();
            p.Password = edPass.getText().toString();
            p.Token = edToken.getText().toString();

            CustomStringRequest request = new CustomStringRequest(Request.Method.GET, URL, p, "",
                    response -> {

                        try {

                            Log.e("REST", "response: "+response);
                            JSONObject jObject = new JSONObject(response);

                            // Success needs a JSON object whose resultado is exactly
                            // ESTADO_SERVIDOR_OK. Any other value gives 5050, and a body that is
                            // not JSON or lacks the key throws and also gives 5050.
                            if (jObject.get("resultado").equals("ESTADO_SERVIDOR_OK")) {

                                handler.sendEmptyMessage(5040);
                            }
                            else {

                                handler.sendEmptyMessage(5050);
                            }

                        }catch (Exception ex) {

                            handler.sendEmptyMessage(5050);
                            Log.e("REST","error 2:" + ex.getMessage());
                        }
                    },
                    error -> {

                        // Network and HTTP failures reported by Volley end in the same 5050
                        // message.
                        handler.sendEmptyMessage(5050);
                        Log.e("REST","error 3:" + error.getMessage());
                    });

            queue.add(request);

        } catch (Exception ex) {
            // A failure while building or queuing the request is only logged, so no message is
            // shown.
            Log.e("REST","testConexion error: "+ex.getMessage());
        }   //end try

    }


}
