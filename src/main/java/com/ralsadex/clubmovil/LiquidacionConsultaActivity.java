/*
 * Shows the commission settlements for the profile's seller over a date range. The two date fields
 * open a date picker, and the search button runs mostrarDatos, which empties the grid and sends a
 * GET through Volley. When the JSON arrives, Gson parses it into result; setGrilla then binds
 * result to a LiquidacionConsultaCustomAdapter, and calculo writes the summed commission into
 * etTotal. The mostrando_datos flag keeps a second search from starting while one is in flight.
 */
package com.ralsadex.clubmovil;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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

public class LiquidacionConsultaActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener  {

    Context context=null;
    /**
     * Set while a request is pending. Both the success and the error callback clear it, so a new
     * search can start only after the previous one has answered.
     */
    boolean mostrando_datos = false;

    EditText edFechaDesde, edFechaHasta;
    Button btnBuscar;
    TextView etTotal;
    ListView lvGrilla;
    LiquidacionConsultaCustomAdapter selectedAdapter;

    /**
     * Shared by setGrilla, calculo and the response callback; each search replaces it with a new
     * list rather than editing it.
     */
    List<Liquidacion> result;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_liquidacion_consulta);
        Utils.setActivityTitle(this, "Consulta Liquidaciones");

        btnBuscar = (Button) this.findViewById(R.id.btnBuscar);

        edFechaDesde = (EditText) this.findViewById(R.id.edFechaDesde);
        edFechaDesde.setOnClickListener(this);
        edFechaHasta = (EditText) this.findViewById(R.id.edFechaHasta);
        edFechaHasta.setOnClickListener(this);
        etTotal = (TextView) this.findViewById(R.id.etTotal);
        etTotal.setText("");

        //Siempre inicializo con la fecha actual
        edFechaDesde.setText(Utils.getCurrentDate());
        edFechaHasta.setText(Utils.getCurrentDate());

        btnBuscar.setOnClickListener(this);

        lvGrilla = (ListView) findViewById(R.id.lvGrid);
        View emptyView = findViewById(R.id.empty);
        lvGrilla.setEmptyView(emptyView);
        registerForContextMenu(lvGrilla);

        // Kept for the adapter and for the error callback, which shows its message on this
        // activity.
        context=this;
    }

    @Override
    public void onClick(View v) {

        if (v == btnBuscar) {
            mostrarDatos();
        }

        // A date field click opens the picker bound to that same EditText.
        if (v == edFechaDesde || v == edFechaHasta) {
            Utils.showDatePickerDialog(getSupportFragmentManager(), (EditText) v);
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) { }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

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
     * Adds up comision over result and formats it with 2 decimals through Utils.FormatoMoneda. For
     * two rows with 10.5 and 4.25 the total is 14.75; an empty result shows a total of 0.
     */
    public void calculo(){
        double total=0;
        for (Liquidacion item : result) {
            total += item.comision;
        }
        etTotal.setText("Total Comisión: " + Utils.FormatoMoneda (total,2));
    }

    private void setGrilla() {

        selectedAdapter = new LiquidacionConsultaCustomAdapter(context,result);
        lvGrilla.setAdapter(selectedAdapter);

        calculo();
    }

    public void mostrarDatos() {

        Utils.hideKeyboardFrom(this);

        // The keyboard is hidden even when a search is already running, but nothing else happens
        // then.
        if (mostrando_datos) return;

        mostrando_datos = true;

        final String fecha_desde = edFechaDesde.getText().toString();
        final String fecha_hasta = edFechaHasta.getText().toString();

        etTotal.setText("");

        // Binding a new empty list drops the last search's rows, and calculo then writes a zero
        // total over the blank set just above.
        result = new ArrayList<Liquidacion>();
        setGrilla();


        // Each search goes through the app's one request queue.
        RequestQueue queue = Utils.getRequestQueue(this);

        // The dates go into the query string as typed, along with the profile's base name and
        // seller code.
        final String URL = MainActivity.param.URL + "/club/liquidacion?nombre_base="
                + MainActivity.perfil.nombreBase
                + "&fecha_desde=" + fecha_desde
                + "&fecha_hasta=" + fecha_hasta
                + "&codigo_vendedor=" + MainActivity.perfil.codVendedor;

        CustomStringRequest request = new CustomStringRequest(Request.Method.GET, URL,MainActivity.param,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        //Esta linea es la que me va a permitir utilizar el objeto GSON
                        Gson gson = new Gson();

                        // The TypeToken keeps the List<Liquidacion> element type for Gson. "[]"
                        // and an empty body both give an empty list and a total of 0.
                        Type type = new TypeToken<List<Liquidacion>>(){}.getType();
                        result = gson.fromJson(response, type);
                        if (result == null)
                            result = new ArrayList<Liquidacion>();

                        setGrilla();
                        mostrando_datos = false;
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The grid stays empty, as cleared before the request, and the error is
                        // shown so it is not taken for a period with no settlements.
                        Log.e("REST", "error "+error.getMessage());
                        mostrando_datos = false;
                        Utils.showMessage(context, "Error al consultar liquidaciones");
                    }
                }
        );

        queue.add(request);   //end queue

    }
}
