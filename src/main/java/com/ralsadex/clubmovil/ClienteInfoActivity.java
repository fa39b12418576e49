/*
 * Shows one club client's details and overdue instalments, looked up by a client code that is
 * typed in, prefilled from MainActivity.sel_cliente, or read from a QR scan. mostrarDatos sends a
 * GET through Utils.getRequestQueue, and Gson turns the reply into the shared cliente field.
 * mostrarDatosCliente then fills the panel and locks the screen in display mode, and
 * borrarPantalla puts it back into search mode. The call and WhatsApp icons are made visible only
 * by mostrarDatosCliente and read cliente. The mostrando_datos flag keeps a single lookup in
 * flight at a time.
 */
package com.ralsadex.clubmovil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ClienteInfoActivity extends AppCompatActivity  implements View.OnClickListener {

    LinearLayout pnDatos;
    TextView txtNombre, txtInfo, txtPeriodos, txtTotal;
    ImageView foto;
    EditText edBuscar;
    ImageView callPhone,msgWS;
    Button btnBuscar, btnQR,btnClear;

    /**
     * Last client parsed from the server. The display, call and message code read it, and each
     * successful lookup replaces it.
     */
    Cliente cliente;

    Context context=null;
    /**
     * True while a lookup request is in flight. mostrarDatos sets it, and both Volley callbacks
     * clear it.
     */
    boolean mostrando_datos=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente_info);
        Utils.setActivityTitle(this, "Información Cliente");

        pnDatos = (LinearLayout)findViewById((R.id.pnDatos));
        btnBuscar = (Button)findViewById(R.id.btnBuscar);
        btnBuscar.setOnClickListener(this);
        btnQR = (Button)findViewById(R.id.btnQR);
        btnQR.setOnClickListener(this);
        btnClear = (Button)findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        edBuscar = (EditText)findViewById(R.id.edBuscar);
        txtNombre = (TextView)findViewById(R.id.it_nombre);
        txtInfo = (TextView)findViewById(R.id.it_info);
        txtPeriodos= (TextView)findViewById(R.id.it_periodos);
        txtTotal= (TextView)findViewById(R.id.it_total_deuda);
        foto = (ImageView)findViewById(R.id.it_foto);
        callPhone = (ImageView)findViewById(R.id.call_phone);
        callPhone.setOnClickListener(this);
        // The contact icons stay hidden until a loaded client has a mobile number.
        callPhone.setVisibility(View.GONE);
        msgWS = (ImageView)findViewById(R.id.msg_ws);
        msgWS.setOnClickListener(this);
        msgWS.setVisibility(View.GONE);

        context = this;
        mostrando_datos=false;
        // Resets to search mode first, then prefills the box with the client chosen elsewhere and
        // searches at once. The empty argument makes mostrarDatos read that code back from the
        // box.
        borrarPantalla();
        edBuscar.setText(MainActivity.sel_cliente.codigoCliente);
        mostrarDatos("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // parseActivityResult returns null when the result is not from the ZXing scan, and such
        // results are handed on to super. Null contents means the user backed out of the scanner.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result!=null){
            if(result.getContents() == null){
                Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show();
            }
            else{
                Log.e("REST", result.getContents());
                // The scanned text is used directly as the client code.
                mostrarDatos(result.getContents());
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * An empty argument falls back to the search box. If both are empty, no request is made. The
     * guard flag is cleared when the reply or the error arrives, so a second search waits for the
     * first.
     */
    public void mostrarDatos(String txt_buscar) {
        if (mostrando_datos)
            return;

        String sbuscar = edBuscar.getText().toString();
        if (txt_buscar.equals(""))
            txt_buscar = sbuscar;

        if (txt_buscar.equals(""))
            return;

        mostrando_datos = true;
        RequestQueue queue = Utils.getRequestQueue(this);
        String   url = MainActivity.param.URL + "/club/cliente?nombre_base=" + MainActivity.perfil.nombreBase;
        // Only the client code is URL-encoded. The base name is appended as it stands, and the
        // image parameters are fixed.
        url = url + "&codigo_cliente=" + Uri.encode(txt_buscar);
        url = url + "&binary_img=1&size_img=256";

        // Request a string response from the provided URL.
        CustomStringRequest request = new CustomStringRequest(Request.Method.GET, url, MainActivity.param,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before parsing, so an exception from Gson cannot leave the guard
                        // set and block later searches.
                        mostrando_datos = false;
                        Gson gson = new Gson();
                        cliente = gson.fromJson(response, Cliente.class);
                        if (cliente!=null) {
                            try {
                                // Clearing first wipes the search box and the old fields.
                                // mostrarDatosCliente then refills them and disables the box, and
                                // any exception there is only logged.
                                borrarPantalla();
                                mostrarDatosCliente();
                            } catch (Exception e) {
                                Log.e("REST", "error:" + e.getMessage());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mostrando_datos = false;
                Log.e("REST", "error:" + error.getMessage());
            }
        });
        // Add the request to the RequestQueue.
        queue.add(request);

    }

    /**
     * Returns the screen to search mode: an empty editable box, search and scan buttons shown,
     * clear button and data panel hidden, and the default photo. The call and message icons keep
     * whatever visibility they had.
     */
    public void borrarPantalla() {
        edBuscar.setText("");
        edBuscar.setEnabled(true);
        btnBuscar.setVisibility(View.VISIBLE);
        btnQR.setVisibility(View.VISIBLE);
        btnClear.setVisibility(View.GONE);
        pnDatos.setVisibility(View.GONE);
        txtNombre.setText("");
        txtInfo.setText("");
        txtPeriodos.setText("");
        txtTotal.setText("");
        foto.setImageDrawable(context.getResources().getDrawable(R.mipmap.cliente_4848_blue));
    }

    /**
     * Builds the info text by string concatenation, so any null field shows as the text null.
     */
    public void mostrarDatosCliente() {

        String info = "Codigo: \t" + cliente.codigoCliente + "\n" +
                      "Documento: \t" + cliente.cuit + "\n" +
                      "Teléfono: \t" + cliente.telefono1 + "\n" +
                      "Teléfono Móvil: \t" + cliente.telefono_movil + "\n" +
                      "E-Mail: \t" + cliente.eMail + "\n" +
                      "Domicilio: \t" + cliente.domicilio + "\n\t" +
                      cliente.localidad + "(" + cliente.codigoPostal + ")\n\t" +
                      cliente.descProvincia + " " + cliente.descPais +  "\n" +
                      "Zona: \t" + cliente.descZona+ "\n\n" +
                      "Notas: \n" + cliente.notas + "\n\n" +
                      "Observaciones: \n" + cliente.observaciones;

        // Groups overdue instalments into one text line per period. A line is written when the
        // period changes, and each line lists the instalment numbers and that period's sum of
        // importe plus interes.
        String periodo="", cuotas="", periodos_str="";
        double total_periodo=0, total_deuda=0;
        if (cliente.cuotasVencidas!=null) {
            int cuota_ant=0;
            // Example: rows (P1,1,10+0), (P1,1,5+1), (P1,2,10+0), (P2,1,20+0). Period P1 collects
            // cuotas "1 2" with total 26, the change to P2 flushes the P1 line and resets, and P2
            // ends with "1" and 20. The overall debt is 46. Grouping relies on rows of a period
            // arriving consecutively, because a period that reappears later gets a second line.
            for (Cuota c : cliente.cuotasVencidas) {
                if (periodo.equals(""))
                    periodo = c.periodo;
                if (!periodo.equals(c.periodo)) {
                    periodos_str = periodos_str + periodo + " - Cuotas: " + cuotas.trim() + " - $ " + Utils.FormatoMoneda(total_periodo) + "\n";
                    periodo = c.periodo;
                    cuota_ant = 0;
                    total_periodo = 0;
                    cuotas = "";
                }
                // Each instalment number is listed once per run of equal consecutive values. A
                // cuota of 0 is always listed, because 0 also marks the start of a period.
                if (cuota_ant==0 || c.cuota!=cuota_ant) {
                    cuotas = cuotas + c.cuota + " ";
                }

                cuota_ant = c.cuota;

                total_periodo = total_periodo + (c.importe + c.interes);
                total_deuda = total_deuda + (c.importe + c.interes);
            }
        }

        // Flushes the last period, which the loop never writes because it emits a line only on a
        // period change.
        if (!periodo.equals("")) {
            periodos_str = periodos_str + periodo + " - Cuotas: " + cuotas.trim() + " - $ " + Utils.FormatoMoneda(total_periodo) + "\n";
        }


        txtNombre.setText(cliente.nombreCliente);
        txtInfo.setText(info);
        txtPeriodos.setText(periodos_str);
        txtTotal.setText(Utils.FormatoMoneda(total_deuda));

        // Sets the default image first, so a failed decode or a missing contact photo leaves a
        // placeholder instead of the previous client's picture.
        foto.setImageDrawable(context.getResources().getDrawable(R.mipmap.cliente_4848_blue));
        byte[] decodedData = Utils.decodeFoto(cliente.foto);
        if (decodedData!=null && decodedData.length>0) {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
                foto.setImageBitmap(bitmap);
            } catch (Exception e) {
                Log.e("REST", e.getMessage());
            }
        }
        else {
            // With no photo from the server, falls back to the device contact whose number matches
            // the mobile phone. An id of 0 or less means no match.
            long contactID = Utils.getContactIDFromNumber(cliente.telefono_movil, context);
            if (contactID>0) {
                Bitmap photo = Utils.openPhoto(contactID, context);
                if (photo!=null)
                    foto.setImageBitmap(photo);
            }
        }

        // telefono_movil must be non-null here. The WhatsApp icon appears only when that app is
        // installed.
        if (cliente.telefono_movil.equals("")) {
            callPhone.setVisibility(View.GONE);
            msgWS.setVisibility(View.GONE);
        }
        else {
            callPhone.setVisibility(View.VISIBLE);
            if (isWhatsappInstalled())
                msgWS.setVisibility(View.VISIBLE);
        }

        // Locks the box and swaps the search and scan buttons for the clear button until
        // borrarPantalla runs.
        edBuscar.setEnabled(false);
        btnBuscar.setVisibility(View.GONE);
        btnQR.setVisibility(View.GONE);
        btnClear.setVisibility(View.VISIBLE);
        pnDatos.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Separate if statements, each comparing the clicked view by identity against one control.
        if (v==callPhone)
            callPhone();
        if (v==msgWS)
            msgWS();
        if (v==btnBuscar)
            mostrarDatos("");
        if (v==btnQR) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        }
        if (v==btnClear)
            borrarPantalla();
    }

    void callPhone(){
        // ACTION_CALL places the call directly and needs the CALL_PHONE runtime permission.
        // Without it only a toast is shown, because no permission is requested here.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            if (!cliente.telefono_movil.equals("")) {
                Intent dialPhoneIntent = new Intent(Intent.ACTION_CALL);
                dialPhoneIntent.setData(Uri.parse("tel:" + cliente.telefono_movil));
                startActivity(dialPhoneIntent);
            }
        }else{
            Toast.makeText(this, "No tiene permisos para realizar llamadas." , Toast.LENGTH_SHORT).show();
        }
    }

    void msgWS(){

        if (cliente.telefono_movil.equals(""))
            return;

        // An smsto URI restricted to the WhatsApp package opens a chat with that number in
        // WhatsApp.
        Uri uri = Uri.parse("smsto:" + cliente.telefono_movil);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.setPackage("com.whatsapp");
        startActivity(sendIntent);

    }

    private boolean isWhatsappInstalled () {
        PackageManager packageManager = getPackageManager();
        boolean whatsappInstalled;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is the not-installed signal.
            packageManager.getPackageInfo("com.whatsapp",
                    PackageManager.GET_ACTIVITIES);
            whatsappInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            whatsappInstalled = false;
        }
        return whatsappInstalled;
    }

}
