/*
 * Lists FAC vouchers in a date range, optionally filtered by the user who entered them and by
 * client text, and lets one be downloaded as a PDF. mostrarDatos clears the grid and queries the
 * server. On reply it replaces result and rebuilds the adapter and the total through setGrilla and
 * calculo. Long-pressing a row opens a context menu whose first item calls getPDF with that row's
 * keys read from result, so result must stay the list the adapter was built on.
 */
package com.ralsadex.clubmovil;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ComprobanteConsultaActivity extends AppCompatActivity  implements  View.OnClickListener, AdapterView.OnItemSelectedListener{

    EditText edBuscar,edFechaDesde,edFechaHasta;
    Button btnBuscar;
    Spinner cboUsuario;
    /**
     * Current rows. Both the adapter and the context menu index into this list.
     */
    List<Comprobante> result;
    ListView lvGrilla;
    ComprobanteConsultaCustomAdapter selectedAdapter;
    TextView etReg;

    /**
     * True while a search is in flight.
     */
    boolean mostrando_datos=false;
    Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comprobante_consulta);
        Utils.setActivityTitle(this, "Consulta Comprobantes");


        btnBuscar = (Button) findViewById(R.id.btnBuscar);
        edBuscar = (EditText) findViewById(R.id.edBuscar);

        edFechaDesde = (EditText)findViewById(R.id.edFechaDesde);
        edFechaDesde.setOnClickListener(this);
        edFechaHasta = (EditText)findViewById(R.id.edFechaHasta);
        edFechaHasta.setOnClickListener(this);

        cboUsuario = (Spinner) findViewById(R.id.cboUsuario);
        cboUsuario.setEnabled(true);
        // Row 0 is the all-users choice, with an empty first column. Each user follows as name,
        // then code. Without a user list the spinner is disabled, and the search then sends an
        // empty user.
        if (MainActivity.perfil.usuarios != null) {
            String data[][] = new String[MainActivity.perfil.usuarios.size()+1][2];
            data[0][0] = "";
            data[0][1] = "<todos>";

            for (int i = 0; i < MainActivity.perfil.usuarios.size(); i++) {
                data[i+1][0] = MainActivity.perfil.usuarios.get(i).NombreUsuario;
                data[i+1][1] = MainActivity.perfil.usuarios.get(i).CodigoUsuario;
            }
            Utils.fillSpinner(cboUsuario, data);

            // Preselects the logged-in user from the shared parameters.
            Utils.setSpinner(cboUsuario, MainActivity.param.User);
        } else
            cboUsuario.setEnabled(false);

        etReg = (TextView) findViewById(R.id.etReg);
        etReg.setText("");

        // Both date boxes start on today. Tapping one opens a picker that writes back into it.
        edFechaDesde.setText(Utils.getCurrentDate());
        edFechaHasta.setText(Utils.getCurrentDate());

        btnBuscar.setOnClickListener(this);
        lvGrilla = (ListView) findViewById(R.id.lvGrid);
        View empty = findViewById(R.id.empty);
        lvGrilla.setEmptyView(empty);

        // A long press on a row triggers onCreateContextMenu.
        registerForContextMenu(lvGrilla);

        context = this;

    }

    @Override
    public void onClick(View v) {
        if (v == btnBuscar) {
            mostrarDatos();
        }
        if (v==edFechaDesde || v==edFechaHasta)
            Utils.showDatePickerDialog(getSupportFragmentManager(), (EditText)v);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sums result into the footer. An empty list shows a zero total.
     */
    public void calculo() {
        double sTotal = 0;
        for (Comprobante c : result) {
            sTotal = sTotal + c.total;
        }
        etReg.setText("Total: " + Utils.FormatoMoneda(sTotal, 2));
    }

    private void setGrilla(){
        // A new adapter is built on every call rather than refreshing the old one.
        selectedAdapter = new ComprobanteConsultaCustomAdapter(context, result);

        lvGrilla.setAdapter(selectedAdapter);
        calculo();
    }

    /**
     * The guard flag is cleared when the response or the error arrives, so a second search waits
     * for the first. The grid and total are emptied before the request so stale rows disappear
     * while waiting.
     */
    public void mostrarDatos() {
        // The keyboard is hidden even when the guard makes the call return early.
        Utils.hideKeyboardFrom(this);
        if (mostrando_datos)
            return;

        mostrando_datos = true;

        String buscar = edBuscar.getText().toString().trim();
        String fecha_desde = edFechaDesde.getText().toString();
        String fecha_hasta = edFechaHasta.getText().toString();

        RegSpinner bCodigoUsuario = (RegSpinner) cboUsuario.getSelectedItem();
        String codigo_usuario = (bCodigoUsuario != null) ? bCodigoUsuario.key : "";
        if (codigo_usuario.equals("<todos>"))
            codigo_usuario = "";

        etReg.setText("");
        result = new ArrayList<>();
        setGrilla();

        RequestQueue queue = Utils.getRequestQueue(this);
        String   url = MainActivity.param.URL + "/club/consulta_comprobantes?nombre_base=" + MainActivity.perfil.nombreBase;
        // Dates and the user code go into the URL unencoded, in whatever format the boxes hold.
        // Only the client text is encoded.
        url = url + "&fecha_desde=" + fecha_desde;
        url = url + "&fecha_hasta=" + fecha_hasta;
        // Only FAC vouchers are requested.
        url = url + "&tipo_comprobante=FAC";
        url = url + "&usuario_ingreso=" + codigo_usuario;
        url = url + "&texto_cliente=" + Uri.encode(buscar);


        // Request a string response from the provided URL.
        CustomStringRequest request = new CustomStringRequest(Request.Method.GET, url, MainActivity.param,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<Comprobante>>(){}.getType();
                        // Replaces the list wholesale. The context menu indexes this same list.
                        // An empty body gives null, shown as no vouchers.
                        result = gson.fromJson(response, type);
                        if (result == null)
                            result = new ArrayList<>();
                        setGrilla();
                        mostrando_datos = false;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("REST", "error " + error.getMessage());
                // On error the grid stays empty from the clear above, and the flag is released.
                mostrando_datos = false;
                Utils.showMessage(context, "Error al consultar comprobantes");
            }
        });
        // Add the request to the RequestQueue.
        queue.add(request);
    }

    /**
     * Fetches one voucher's PDF and saves it through Utils.writeToSDFile. No flag guards it, so
     * repeated taps send repeated requests.
     */
    public void getPDF(String tipo_comprobante, int talonario, String numero_comprobante) {
        RequestQueue queue = Utils.getRequestQueue(this);
        String   url = MainActivity.param.URL + "/club/pdf_comprobante?nombre_base=" + MainActivity.perfil.nombreBase;
        url = url + "&tipo_comprobante=" + tipo_comprobante;
        url = url + "&talonario=" + talonario;
        url = url + "&numero_comprobante=" + numero_comprobante;

        // Request a string response from the provided URL.
        CustomStringRequest request = new CustomStringRequest(Request.Method.GET, url, MainActivity.param,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            // Expects a JSON object with tipo_comprobante, numero_comprobante and
                            // pdf. A missing key throws, and that is reported as a download error.
                            // Example: tipo FAC and numero " 0001 " give the name FAC_0001.pdf
                            // after the trim.
                            JSONObject j = new JSONObject(response);

                            String file_name = j.getString("tipo_comprobante") + "_" + j.getString("numero_comprobante").trim() + ".pdf";
                            Utils.writeToSDFile(context, j.getString("pdf"), file_name);
                        }catch (Exception e){
                            Log.e("REST", "error 2:" + e.getMessage());
                            Utils.showMessage(context, "Error al descargar el PDF");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e("REST", "error " + error.getMessage());
                Utils.showMessage(context, "Error al descargar el PDF");
            }
        });
        // Add the request to the RequestQueue.
        queue.add(request);
    }

    //Creating Context Menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.lvGrid) {
            menu.setHeaderTitle("Opciones");
            String[] menuItems = getResources().getStringArray(R.array.menu_consulta_comprobante);
            for (int i = 0; i<menuItems.length; i++) {
                // Each item's id is its index in the string array, and onContextItemSelected uses
                // that id to pick the action.
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();//For listView and  Gridview
        // The position indexes result directly, which is correct only while the grid shows an
        // adapter built on that same list.
        int position=info.position;
        if (position== AdapterView.INVALID_POSITION) {
            return true;
        }
        // Only item 0 has an action. Other items just close the menu.
        if (menuItemIndex==0) {
            getPDF(result.get(position).tipoComprobante, result.get(position).talonario, result.get(position).numeroComprobante);
        }
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
