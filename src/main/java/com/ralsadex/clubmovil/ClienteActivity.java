/*
 * Lists club members page by page from a REST service, or from RestOffline when
 * MainActivity.OFF_LINE is 1. The list is filtered by debt option, member type, seller and either
 * the search text or a scanned QR code, and a long-press menu acts on one row. Spinner changes,
 * the search button and the paging buttons all lead to mostrarDatos. It clears the list, builds
 * the query from the spinners and the current page, then on response recomputes paginas and
 * rebuilds the list through setAdapter. The first menu entry settles a sales profile into
 * MainActivity.comprobante and posts message 6010, so buscarCliente fetches the full member and
 * opens ComprobanteActivity when that member has overdue periods.
 */
package com.ralsadex.clubmovil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClienteActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    ListView lvGrilla;
    /**
     * Replaced with a new adapter on every setAdapter call, so it always refers to the list
     * currently shown.
     */
    ClienteCustomAdapter selectedAdapter = null;
    Button btnBuscar, btnQR, btnPrevious, btnNext;
    /**
     * True while a load is in flight; mostrarDatos returns at once while it is set, so only one
     * request runs at a time.
     */
    boolean mostrando_datos = false;
    Spinner cboOpcion;
    Spinner cboVendedor;
    Spinner cboTipoSocio;
    TextView etReg;
    EditText edBuscar;
    /**
     * Rows of the page on screen, indexed by list position; null between clearing the list and the
     * response arriving.
     */
    List<Cliente> result;
    Context context = null;

    /**
     * Row picked in the last context-menu action, read later by buscarCliente; -1 means none.
     */
    int position = -1;
    /**
     * One-based current page, sent as the page parameter; paginas is the page count worked out
     * from the last response headers.
     */
    int page = 1;
    int paginas = 1;
    // mensaje 6010: cliente seleccionado, buscar sus datos
    private final Handler handler = new Handler(msg -> {
        if (msg.what == 6010) {
            buscarCliente();
        }
        return true;
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente);
        Utils.setActivityTitle(this, "Buscar Socios");

        btnBuscar = findViewById(R.id.btnBuscar);
        btnBuscar.setOnClickListener(this);
        btnQR = findViewById(R.id.btnQR);
        btnQR.setOnClickListener(this);

        btnPrevious = findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        lvGrilla = findViewById(R.id.lvGrid);
        registerForContextMenu(lvGrilla);

        edBuscar = findViewById(R.id.edBuscar);
        etReg = findViewById(R.id.etReg);
        cboVendedor = findViewById(R.id.cboVendedor);
        // Only the user named "supervisor", in any letter case, may change the seller filter; for
        // others the spinner stays disabled and, because getVendedor is not called, empty.
        cboVendedor.setEnabled(MainActivity.param.User.equalsIgnoreCase("supervisor"));
        cboVendedor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
                // Another filter can match fewer pages, so it starts again from the first.
                page = 1;
                mostrarDatos("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        cboTipoSocio = findViewById(R.id.cboTipoSocio);
        cboTipoSocio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
                page = 1;
                mostrarDatos("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        cboOpcion = findViewById(R.id.cboOpcion);
        // Each row is a label and a key; mostrarDatos reads the key back through RegSpinner.key
        // and sends it as opcion_deuda.
        String[][] items = new String[4][2];
        items[0][0] = "Deuda Vencida";
        items[0][1] = "3";

        items[1][0] = "Pendiente Mes";
        items[1][1] = "2";

        items[2][0] = "Pendientes";
        items[2][1] = "1";

        items[3][0] = "Todos";
        items[3][1] = "0";

        Utils.fillSpinner(cboOpcion, items);
        // Android reports the spinner's first selection once it is laid out, so this listener also
        // starts the first load when the screen opens; later reports arriving while that load runs
        // are dropped by the mostrando_datos guard.
        cboOpcion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
                page = 1;
                mostrarDatos("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        context = this; // guarda el contexto para el alertDialog de errores

        // The seller list is fetched only for the supervisor, matching the enabled state set
        // above; the member-type list is fetched for everyone.
        page = 1;
        if (MainActivity.param.User.equalsIgnoreCase("supervisor")) {
            getVendedor();
        }
        getTipoSocio();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onClick(final View v) {
        if (v == btnBuscar) {
            // A new search starts from the first page, since the previous page number may not
            // exist for the new result.
            page = 1;
            mostrarDatos("");
        }
        if (v == btnQR) {
            // The scan result comes back through onActivityResult, which passes the scanned text
            // to mostrarDatos.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        }
        if (v == btnPrevious) {
            // Paging stays inside 1..paginas; at either end the click does nothing.
            if (page > 1) {
                page--;
                mostrarDatos("");
            }
        }
        if (v == btnNext) {
            if (page < paginas) {
                page++;
                mostrarDatos("");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result the scanner parser does not recognise is null and goes to the superclass; a
        // null content means the user cancelled the scan.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show();
            } else {
                Log.e("REST", result.getContents());
                mostrarDatos(result.getContents());
            }
        } else {

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Shows the current result, or an empty list when it is null, and refreshes the page label and
     * paging buttons. For example, page 2 of 5 shows "Página: 2/5" with both buttons enabled,
     * while page 1 of 1 disables both.
     */
    void setAdapter() {
        etReg.setText("");
        if (result == null)
            result = new ArrayList<>();

        ClienteCustomAdapter adapter = new ClienteCustomAdapter(context, result);
        selectedAdapter = adapter;
        lvGrilla.setAdapter(adapter);

        etReg.setText("Página: " + page + "/" + paginas);
        btnPrevious.setEnabled(page > 1);
        btnNext.setEnabled(page < paginas);

    }

    /**
     * An empty cod_qr means the search text box is used; otherwise the scanned value replaces it.
     */
    public void mostrarDatos(String cod_qr) {
        if (mostrando_datos)
            return;
        mostrando_datos = true;
        String q = edBuscar.getText().toString().trim();
        Utils.hideKeyboardFrom(this);
        etReg.setText("");
        // cboOpcion is filled in onCreate, but the type and seller spinners are filled by later
        // network calls and may still be empty, hence the defaults "0" and "".
        String opcion = ((RegSpinner) cboOpcion.getSelectedItem()).key;
        String id_tipo_socio = "0";
        if (cboTipoSocio.getSelectedItem() != null)
            id_tipo_socio = ((RegSpinner) cboTipoSocio.getSelectedItem()).key;
        String vendedor = "";
        if (cboVendedor.getSelectedItem() != null) {
            vendedor = ((RegSpinner) cboVendedor.getSelectedItem()).key;
        }
        // The old page is cleared before the request, so stale rows are not shown while waiting or
        // after a failure.
        result = null;
        setAdapter();

        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("Espere por favor ...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();

        if (MainActivity.OFF_LINE == 1) {
            // The offline source is read at once and receives only the search text; the filters,
            // page and cod_qr are not passed, and paginas keeps its previous value.
            String offline = RestOffline.getClientes(q, this);
            Gson gson = new Gson();
            Type clasetipo = new TypeToken<List<Cliente>>() {
            }.getType();
            result = gson.fromJson(offline, clasetipo);
            setAdapter();
            mostrando_datos = false;
            pd.cancel();
        } else {// on line
            RequestQueue queue = Utils.getRequestQueue(this);

            String url = MainActivity.param.URL + "/club/clientes";
            url += "?nombre_base=" + MainActivity.perfil.nombreBase;
            url += "&binary_img=1";
            url += "&size_img=256";
            // Ten rows per page are requested; the server's Per-Page header, not this constant,
            // decides the page count below.
            url += "&per_page=10";
            url += "&page=" + page;
            url += "&opcion_deuda=" + opcion;
            url += "&id_tipo_socio=" + id_tipo_socio;
            url += "&cod_vendedor=" + vendedor;

            // A scanned value containing "@" is sent as qr_doc, any other scanned value as q; with
            // no scan, q carries the search text.
            if (!cod_qr.equals(""))
                if (cod_qr.contains("@"))
                    url += "&qr_doc=" + Uri.encode(cod_qr);
                else
                    url += "&q=" + Uri.encode(cod_qr);
            else
                url += "&q=" + Uri.encode(q);

            final CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, MainActivity.param, null, response -> {
                try {
                    JSONArray jdatos = response.getJSONArray("data");
                    JSONObject headers = response.getJSONObject("headers");
                    // Pages are the ceiling of total over per_page. For example, total 23 with
                    // per_page 10 gives (23 + 9) / 10 = 3, and any total up to per_page leaves 1
                    // page.
                    int total = Utils.getInt(headers.getString("Total-Count"));
                    int per_page = Utils.getInt(headers.getString("Per-Page"));
                    paginas = 1;
                    if (total > per_page)
                        paginas = (total + per_page - 1) / per_page;

                    Gson gson = new Gson();
                    Type clasetipo = new TypeToken<List<Cliente>>() {
                    }.getType();
                    result = gson.fromJson(jdatos.toString(), clasetipo);
                    setAdapter();

                    // The guard is cleared and the dialog closed here, in the catch below and in
                    // the error callback. Otherwise later mostrarDatos calls would return early.
                    mostrando_datos = false;
                    pd.cancel();
                } catch (JSONException e) {
                    Log.e("REST", Log.getStackTraceString(e));
                    mostrando_datos = false;
                    pd.cancel();
                }
            }, error -> {
                // On a network or server error the list stays empty and paginas keeps its previous
                // value.
                mostrando_datos = false;
                pd.cancel();
                Log.e("REST", "error:" + error.getMessage());
            });
            queue.add(request);

        }
    }

    /**
     * Uses the row stored by onContextItemSelected, so result must still hold the page shown when
     * the menu was opened; a row without a member code stops here.
     */
    void buscarCliente() {
        String cod_cliente = "";
        if (position != -1)
            cod_cliente = result.get(position).codigoCliente;
        if (cod_cliente.equals(""))
            return;

        RequestQueue queue = Utils.getRequestQueue(this);
        String url = MainActivity.param.URL + "/club/cliente";
        url += "?nombre_base=" + MainActivity.perfil.nombreBase;
        url += "&codigo_cliente=" + cod_cliente;

        final CustomStringRequest request = new CustomStringRequest(Request.Method.GET, url, MainActivity.param, response -> {
            Gson gson = new Gson();
            // The single-member response replaces the list row, so the comprobante screen works on
            // the server's full record rather than the list data.
            Cliente base = gson.fromJson(response, Cliente.class);
            if (base.periodosVencidos != null) { // tiene facturas vencidas
                MainActivity.tipo_comprobante = "FAC"; // modo de trabajo
                MainActivity.sel_cliente = base;
                MainActivity.comprobante.codigoCliente = MainActivity.sel_cliente.codigoCliente;
                MainActivity.comprobante.nombreCliente = MainActivity.sel_cliente.nombreCliente;
                Intent i = new Intent(context, ComprobanteActivity.class);
                startActivity(i);
            } else {
                // Members with no overdue periods only get this message and the screen stays as it
                // is.
                Utils.showMessage(context, "El socio no tiene cuotas pendientes");
            }
        }, error -> Log.e("REST", "error:" + error.getMessage()));
        queue.add(request);

    }

    /**
     * Fills the member-type spinner with a blank first row keyed "0", which mostrarDatos sends as
     * id_tipo_socio=0 for no type filter. For example, two types from the server give three rows;
     * a null response gives only the blank row.
     */
    void getTipoSocio() {
        RequestQueue queue = Utils.getRequestQueue(this);
        String url = MainActivity.param.URL + "/club/tipo_socio";
        url += "?nombre_base=" + MainActivity.perfil.nombreBase;
        final CustomStringRequest request = new CustomStringRequest(Request.Method.GET, url, MainActivity.param, "", response -> {
            Gson gson = new Gson();
            Type clasetipo = new TypeToken<List<TipoSocio>>() {
            }.getType();
            List<TipoSocio> resultado = gson.fromJson(response, clasetipo);
            final String[][] items;

            if (resultado != null) {
                int nregs = resultado.size() + 1;
                items = new String[nregs][2];
                items[0][0] = "";
                items[0][1] = "0";
                for (int i = 0; i < resultado.size(); i++) {
                    items[i + 1][0] = resultado.get(i).descripcion;
                    items[i + 1][1] = "" + resultado.get(i).id;

                }

            } else {
                items = new String[1][2];
                items[0][0] = "";
                items[0][1] = "0";

            }
            Utils.fillSpinner(cboTipoSocio, items);

        }, error -> {
            String msg = "Error Tipo Socios";
            // When the server sent a body, its ErrorResponse text is shown; if that body cannot be
            // parsed, the fixed message is kept.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                Log.e("REST", "error ..." + new String(error.networkResponse.data));
                try {
                    Gson gson = new Gson();
                    ErrorResponse clase = gson.fromJson(new String(error.networkResponse.data), ErrorResponse.class);
                    msg = clase.getErrores();
                } catch (Exception e) {
                    msg = "Error Tipo Socios";
                }

            }
            Utils.showMessage(context, msg);
        });
        queue.add(request);
    }
    /**
     * Fills the seller spinner the same way, with a blank first row whose key is an empty string,
     * so cod_vendedor is sent empty until a seller is chosen.
     */
    void getVendedor() {
        RequestQueue queue = Utils.getRequestQueue(this);
        String url = MainActivity.param.URL + "/vendedores";
        url += "?nombre_base=" + MainActivity.perfil.nombreBase;
        final CustomStringRequest request = new CustomStringRequest(Request.Method.GET, url, MainActivity.param, "", response -> {
            Gson gson = new Gson();
            Type clasetipo = new TypeToken<List<Vendedor>>() {
            }.getType();
            List<Vendedor> resultado = gson.fromJson(response, clasetipo);
            final String[][] items;

            if (resultado != null) {
                int nregs = resultado.size() + 1;
                items = new String[nregs][2];
                items[0][0] = "";
                items[0][1] = "";
                for (int i = 0; i < resultado.size(); i++) {
                    items[i + 1][0] = resultado.get(i).nombreVendedor;
                    items[i + 1][1] = resultado.get(i).codigoVendedor;

                }

            } else {
                items = new String[1][2];
                items[0][0] = "";
                items[0][1] = "";

            }
            Utils.fillSpinner(cboVendedor, items);

        }, error -> {
            String msg = "Error Tipo Socios";
            if (error.networkResponse != null && error.networkResponse.data != null) {
                Log.e("REST", "error ..." + new String(error.networkResponse.data));
                try {
                    Gson gson = new Gson();
                    ErrorResponse clase = gson.fromJson(new String(error.networkResponse.data), ErrorResponse.class);
                    msg = clase.getErrores();
                } catch (Exception e) {
                    msg = "Error Tipo Socios";
                }

            }
            Utils.showMessage(context, msg);
        });
        queue.add(request);
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * The item ids 100, 200 and 300 are the codes that onContextItemSelected switches on; their
     * labels are the first three entries of menu_cliente.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (v.getId() == R.id.lvGrid) {
            String[] menuItems = getResources().getStringArray(R.array.menu_cliente);
            menu.add(Menu.NONE, 100, 0, menuItems[0]);
            menu.add(Menu.NONE, 200, 1, menuItems[1]);
            menu.add(Menu.NONE, 300, 2, menuItems[2]);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();

        // Stored in the field rather than passed on, because buscarCliente runs later from the
        // handler and reads it there.
        position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        if (position == -1) {
        } else {
            switch (menuItemId) {
                case 100:
                    seleccionarPerfil();
                    break;
                case 200:
                    // The chosen row is passed to the next screen through the static
                    // MainActivity.sel_cliente before it starts.
                    MainActivity.sel_cliente = result.get(position);
                    Intent i = new Intent(this, GMapsActivity.class);
                    startActivityForResult(i, 57632);
                    break;
                case 300:
                    MainActivity.sel_cliente = result.get(position);
                    Intent inf = new Intent(context, ClienteInfoActivity.class);
                    startActivity(inf);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * With no profiles, the comprobante gets a null profile; with exactly one non-null profile,
     * that profile is used directly. Otherwise, including a single null entry, the user picks one
     * in a dialog. Each path that picks a profile posts 6010 so buscarCliente runs next.
     */
    void seleccionarPerfil() {
        // comprobar si hay perfiles definidos
        /*
         * si hay perfil y mas de uno hay q mostrar en dialog si hay un solo
         * perfil seguir caso contrario, seguir
         */

        if (MainActivity.perfil.perfilesVentas.size() == 0) {// no tiene perfiles
            MainActivity.comprobante.perfilVenta = null;
            handler.sendEmptyMessage(6010);
            return;
        }
        if (MainActivity.perfil.perfilesVentas.size() == 1) {// tiene un solo perfil
            PerfilVenta pv = MainActivity.perfil.perfilesVentas.get(0);
            if (pv != null) {
                try {
                    MainActivity.comprobante.perfilVenta = pv;
                    handler.sendEmptyMessage(6010);
                    return;
                } catch (Exception e) {
                }
            }
        }
        // hay que seleccionar el perfil
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.perfil, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle("Seleccionar Perfil");
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // button confirmar
        Button btnAccept = promptsView.findViewById(R.id.btnAcceptPerfil);
        Button btnCancel = promptsView.findViewById(R.id.btnCancelPerfil);
        final ListView lvPerfil = promptsView.findViewById(R.id.lvPerfil);

        CustomAdapterPerfil adapter = new CustomAdapterPerfil(this, MainActivity.perfil.perfilesVentas);
        lvPerfil.setAdapter(adapter);
        // Tapping a row both marks it and confirms it at once, closing the dialog.
        lvPerfil.setOnItemClickListener((parent, v, position, id) -> {
            adapter.setSelectedPosition(position);
            if (position != -1) {
                PerfilVenta pv = (PerfilVenta) adapter.getItem(position);
                if (pv != null) {
                    try {
                        MainActivity.comprobante.perfilVenta = pv;
                        handler.sendEmptyMessage(6010);
                        alertDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        });
        btnAccept.setOnClickListener(v -> {
            // Accept does nothing while no row has been marked, that is while the selected
            // position is -1.
            int n = adapter.getSelectedPosition();
            if (n != -1) {
                PerfilVenta pv = (PerfilVenta) adapter.getItem(n);
                if (pv != null) {
                    try {
                        MainActivity.comprobante.perfilVenta = pv;
                        handler.sendEmptyMessage(6010);
                        alertDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Cancelling leaves comprobante.perfilVenta unchanged and starts no member lookup.
        btnCancel.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.show();
    }
}
