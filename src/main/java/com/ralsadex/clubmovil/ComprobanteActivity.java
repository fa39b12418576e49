/*
 * Runs the cuota collection screen for the client held in MainActivity. It queries the server for
 * that client's pending cuotas, lets the user tick which ones to pay, and builds a list of payment
 * values (fund accounts, optionally with cheque or card-coupon data, or a Mercado Pago QR charge).
 * It then posts everything as MainActivity.comprobante. Three pre-inflated pages (cuotas grid,
 * values list, legends) sit in a ViewPager kept in step with a TabLayout, and calculo recomputes
 * both totals whenever ticks or values change. Saving may first pass through a signature dialog,
 * and each network or signature outcome is posted to the Handler, which closes the progress dialog
 * and shows errors, or saves the returned PDF and finishes.
 */
package com.ralsadex.clubmovil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralsadex.clubmovil.mercadopago.MercadoPagoQR;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ComprobanteActivity extends AppCompatActivity
        implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, TabLayout.OnTabSelectedListener {
    // Handler message codes
    private static final int MESSAGE_COMPROBANTE_GRABADO_OK = 3000;
    /**
     * Posted when the save POST fails and also when the refund POST fails; either way the handler
     * shows msg_error and clears grabando_datos.
     */
    private static final int MESSAGE_COMPROBANTE_GRABADO = 3010;
    /**
     * Posted after a successful refund so the currently selected value is removed from the list.
     */
    private static final int MESSAGE_MERCADO_PAGO_REEMBOLSADO = 3020;
    /**
     * Signature results from getFirma: a captured drawing continues into grabarDatos, while a null
     * drawing or Cancel only shows a warning and nothing is saved.
     */
    private static final int MESSAGE_FIRMA_GRABADA = 4000;
    private static final int MESSAGE_FIRMA_INCORRECTA = 4010;

    /**
     * Alias of the activity used inside lambdas and anonymous listener classes, where this would
     * refer to the inner object.
     */
    final Context context = this;
    /**
     * Sum of importe + interes over checked cuotas, rebuilt by calculo; e.g. checked cuotas 100+10
     * and 50+0 give 160. Used as the save precondition (must be > 0) and for the back-press
     * confirmation.
     */
    double total = 0;
    /**
     * Sum of importe over every entry in valores, rebuilt by calculo; agregarValor uses total -
     * total_valores to prefill the next amount.
     */
    double total_valores = 0;
    ComprobanteCustomAdapter selectedAdapter;
    CobranzaValoresAdapter valoresAdapter;
    Spinner cboPeriodo;
    CheckBox opCuotaVencida;
    TextView etNombre;
    TextView etTotal;
    TextView etValores;
    Button btnBuscarCuotas;
    Button btnAddValor;
    Button btnDelValor;
    Button btnQR;

    ListView lvGrilla;
    ListView lista_valores;
    List<Valor> valores;
    /**
     * Parsed reply of a successful save; iniciarPantalla resets it to null and the OK handler
     * reads its number and PDF.
     */
    Comprobante respComprobante;

    EditText l1;
    EditText l2;
    EditText l3;
    EditText l4;
    EditText l5;
    /**
     * Five legend texts, first loaded from the profile, then overwritten from the edit fields at
     * save time and copied into the comprobante.
     */
    String[] leyenda = new String[5];

    /**
     * Signature bytes from the drawing view; getFirma clears it so a previous signature is never
     * reused, and grabarDatos Base64-encodes it only when non-null.
     */
    byte[] firma = null;
    /**
     * Re-entry guard for saving: set only after validation passes, checked by grabarDatos and the
     * save menu item, and cleared by the failure message.
     */
    boolean grabando_datos = false;

    /**
     * Written by the error callbacks just before they post MESSAGE_COMPROBANTE_GRABADO, so the
     * handler shows the latest server or default text.
     */
    String msg_error = "";
    ProgressDialog dialog;
    private RelativeLayout page1;
    private LinearLayout page2;
    private ScrollView page3;
    MercadoPagoQR mercadoPagoQR;
    private ViewPager viewPager;

    /**
     * Single dispatch point for asynchronous outcomes; it is built with the looper of the thread
     * that creates the activity, so the UI work in each case runs there. Returning true marks
     * every message as handled.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case MESSAGE_COMPROBANTE_GRABADO:
                    grabando_datos=false;
                    // The request callbacks already cancel the dialog before posting, so this
                    // check only closes it if it is still up.
                    if(dialog.isShowing())
                        dialog.cancel();

                    Utils.showMessage(context, msg_error);
                    break;
                case MESSAGE_COMPROBANTE_GRABADO_OK:
                    if(dialog.isShowing())
                        dialog.cancel();

                    // finish() below runs even when the reply could not be parsed, so the screen
                    // always closes after a successful POST.
                    if(respComprobante!=null){
                        Toast.makeText(context, "Comprobante Grabado Correctamente: " +
                                respComprobante.numeroComprobante,Toast.LENGTH_LONG).show();
                        // A non-empty pdf field is written to storage as
                        // <tipo_comprobante>_<trimmed number>.pdf; e.g. tipo X and number " 123"
                        // give X_123.pdf.
                        if(!respComprobante.pdf.equals("")) {
                            String nomPDF = MainActivity.tipo_comprobante + "_" +
                                    respComprobante.numeroComprobante.trim() + ".pdf";

                            Utils.writeToSDFile(context, respComprobante.pdf, nomPDF);
                        }
                    }

                    finish();

                    break;
                case MESSAGE_FIRMA_GRABADA:
                case MESSAGE_FIRMA_INCORRECTA:
                    // Both signature codes share one case and branch on what arrived.
                    if(message.what == MESSAGE_FIRMA_GRABADA){
                        grabarDatos();
                    }else{
                        Utils.showMessage(context,
                                "Firma Incorrecta.\nDebe ingresar su firma");
                    }
                    break;
                // borraValor removes whatever row is selected when the message arrives, so the
                // refunded value must still be the selected one.
                case MESSAGE_MERCADO_PAGO_REEMBOLSADO:
                    borraValor();
                    break;
            }
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens; iniciarPantalla hides it again at
        // the end.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_comprobante);
        Utils.setActivityTitle(this, "Cobro Cuotas");

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Cuotas"));
        tabLayout.addTab(tabLayout.newTab().setText("Valores"));
        tabLayout.addTab(tabLayout.newTab().setText("Leyendas"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        etNombre= findViewById(R.id.etNombre);
        etTotal= findViewById(R.id.etTotal);
        etValores = findViewById(R.id.etValores);
        cboPeriodo= findViewById((R.id.cboPeriodo));

        String periodos[][] = new String[MainActivity.sel_cliente.periodosPendientes.size() +1][2];
        periodos[0][0] ="<todos>";
        periodos[0][1] ="<todos>";

        for (int i=1;i<periodos.length;i++){
            periodos[i][0] = MainActivity.sel_cliente.periodosPendientes.get(i -1).periodo;
            periodos[i][1] = MainActivity.sel_cliente.periodosPendientes.get(i -1).periodo;
        }

        Utils.fillSpinner(cboPeriodo, periodos);
        // Changing the period re-queries the server instead of filtering locally.
        cboPeriodo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mostrarDatos();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        opCuotaVencida = findViewById(R.id.opCuotaVencida);
        // Toggling the overdue-only box also re-queries, adding cuota_vencida=1 when ticked.
        opCuotaVencida.setOnClickListener(view -> {
            mostrarDatos();
        });

        btnBuscarCuotas = findViewById(R.id.btnBuscarCuotas);
        btnBuscarCuotas.setOnClickListener(this);

        // The three pages are inflated once and kept in fields; MainPageAdapter hands out these
        // same view instances, so their widgets keep their state while the user switches pages.
        page1 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.comprobante_cuotas, null);
        page2 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cobranza_valores, null);
        page3 = (ScrollView) LayoutInflater.from(this).inflate(R.layout.comprobante_leyendas, null);

        lvGrilla = (ListView)  page1.findViewById(R.id.lvGridP);

        valores = new ArrayList<>();
        valoresAdapter = new CobranzaValoresAdapter(this, valores);
        // The adapter calls back when a value changes, so both totals stay current.
        valoresAdapter.setCustomObjectListener(() -> { calculo();});

        lista_valores = page2.findViewById(R.id.listaValores);
        lista_valores.setAdapter(valoresAdapter);
        // Long-press on a value opens the menu built in onCreateContextMenu.
        registerForContextMenu(lista_valores);

        // A tap only records the selected row; Delete, QR and the context menu all act on this
        // adapter-held position, and -1 means none.
        lista_valores.setOnItemClickListener((adapterView, view, i, l) -> {
            valoresAdapter.setSelectedPosition(i);
        });

        btnAddValor = page2.findViewById(R.id.btnAddValor);
        btnAddValor.setOnClickListener(this);

        btnDelValor = page2.findViewById(R.id.btnDelValor);
        btnDelValor.setOnClickListener(this);

        btnQR = page2.findViewById(R.id.btnQR);
        btnQR.setOnClickListener(this);

        l1 = (EditText) page3.findViewById(R.id.edDlgL1);
        l2 = (EditText) page3.findViewById(R.id.edDlgL2);
        l3 = (EditText) page3.findViewById(R.id.edDlgL3);
        l4 = (EditText) page3.findViewById(R.id.edDlgL4);
        l5 =(EditText) page3.findViewById(R.id.edDlgL5);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new MainPageAdapter());
        // A limit of 3 covers all three pages, so none is detached while the user moves between
        // them.
        viewPager.setOffscreenPageLimit(3);
        // Two page listeners are needed: the TabLayout one moves the tab indicator on swipe, and
        // the second invalidates the options menu so onPrepareOptionsMenu re-evaluates Previous
        // and Next.
        viewPager.addOnPageChangeListener( new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The reverse link: selecting a tab moves the pager (see onTabSelected).
        tabLayout.addOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Owns the QR flow; it is released in onDestroy.
        mercadoPagoQR = new MercadoPagoQR(context);

        // The cuotas are queried only on a fresh start; with a saved state the grid is not
        // reloaded here.
        iniciarPantalla(savedInstanceState == null);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int pos = tab.getPosition();
        viewPager.setCurrentItem(pos);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by identity against the stored fields; each check is independent.
        if (view == btnBuscarCuotas)
            mostrarDatos();
        if (view == btnAddValor) {
            agregarValor();
        }
        if (view == btnDelValor) {
            handleBorrarValor();
        }
        if (view == btnQR) {
            showQR();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mercadoPagoQR.cerrar();
    }

    @Override
    public void onBackPressed() {
        // On pages 2 and 3 Back steps one page left. On page 1 it asks for confirmation only when
        // some cuota is checked (total > 0), otherwise it leaves directly.
        if (this.viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            if (total>0) {
                new AlertDialog.Builder(this)
                        .setTitle("Mensaje")
                        .setMessage("¿Cancela Comprobante?")
                        .setNegativeButton("No", null)
                        .setPositiveButton("Si", (dialog, which) -> finish())
                        .create().show();
            } else
                super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int position = viewPager.getCurrentItem();
        // Previous is enabled on any page after the first; Next is enabled only on the first page
        // (position 0).
        menu.findItem(R.id.action_previous).setEnabled(position > 0);
        menu.findItem(R.id.action_next).setEnabled(position < 1);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resets save state and the total label, optionally loads cuotas, then fills the legend fields
     * from the profile. The fields are editable only when editaLeyenda is "S", and each hint is
     * replaced only for a non-empty profile title, so the layout hint stays otherwise.
     */
    public void iniciarPantalla(boolean first) {
        grabando_datos = false;
        etTotal.setText("T: 0.00");
        respComprobante = null;

        if(first)
            mostrarDatos();

        leyenda[0] = MainActivity.perfil.leyenda1;
        leyenda[1] = MainActivity.perfil.leyenda2;
        leyenda[2] = MainActivity.perfil.leyenda3;
        leyenda[3] = MainActivity.perfil.leyenda4;
        leyenda[4] = MainActivity.perfil.leyenda5;

        l1.setEnabled(MainActivity.perfil.editaLeyenda.equals("S"));
        // The other four fields copy l1's enabled state, so all five follow the single profile
        // flag.
        l2.setEnabled(l1.isEnabled());
        l3.setEnabled(l1.isEnabled());
        l4.setEnabled(l1.isEnabled());
        l5.setEnabled(l1.isEnabled());

        l1.setText(leyenda[0]);
        l2.setText(leyenda[1]);
        l3.setText(leyenda[2]);
        l4.setText(leyenda[3]);
        l5.setText(leyenda[4]);

        if(!MainActivity.perfil.TituloLeyenda1.equals("")){
            l1.setHint(MainActivity.perfil.TituloLeyenda1);
        }
        if(!MainActivity.perfil.TituloLeyenda2.equals("")){
            l2.setHint(MainActivity.perfil.TituloLeyenda2);
        }
        if(!MainActivity.perfil.TituloLeyenda3.equals("")){
            l3.setHint(MainActivity.perfil.TituloLeyenda3);
        }
        if(!MainActivity.perfil.TituloLeyenda4.equals("")){
            l4.setHint(MainActivity.perfil.TituloLeyenda4);
        }
        if(!MainActivity.perfil.TituloLeyenda5.equals("")){
            l5.setHint(MainActivity.perfil.TituloLeyenda5);
        }

        etNombre.setText(MainActivity.comprobante.nombreCliente);

        viewPager.setCurrentItem(0);

        Utils.hideKeyboardFrom(this);
    }

    // **********************************************************************

    private void mostrarDatos() {

        // Cleared before the request so that if it fails, setGrilla shows an empty grid instead of
        // stale cuotas.
        MainActivity.cuotas_comprobante = new ArrayList<>();
        final String periodo = ((RegSpinner)cboPeriodo.getSelectedItem()).key;

        RequestQueue queue = Utils.getRequestQueue(this);
        // Always filters on the profile's base, the comprobante's client and estado=PEN; e.g.
        // period key P1 with the overdue box ticked appends &periodo=P1&cuota_vencida=1.
        String URL = MainActivity.param.URL + "/club/cuotas" + "?nombre_base=" +
                MainActivity.perfil.nombreBase + "&codigo_cliente=" +
                MainActivity.comprobante.codigoCliente + "&estado=PEN";

        if (!periodo.equals("<todos>"))
            URL += "&periodo="+periodo;

        if (opCuotaVencida.isChecked())
            URL += "&cuota_vencida=1";

        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.GET, URL, MainActivity.param,
                response -> {
                    // The response is a JSON array mapped to a List<Cuota> through a TypeToken,
                    // because the generic type cannot be passed as a plain class.
                    MainActivity.cuotas_comprobante = new Gson().fromJson(response,
                            new TypeToken<List<Cuota>>() {
                            }.getType());
                    // An empty body gives null, shown as no cuotas.
                    if (MainActivity.cuotas_comprobante == null)
                        MainActivity.cuotas_comprobante = new ArrayList<>();
                    setGrilla();
                }, error -> {
                    // On failure the grid is still rebuilt from the empty list set above, and
                    // calculo then zeroes the cuota total.
                    setGrilla();
                    Log.e("REST", "error:" + error.getMessage());
                }
        );
        queue.add(stringRequest);
    }

    private void setGrilla() {
        // A new adapter is built for each fetched list, and its change listener recomputes totals
        // when a cuota is ticked or unticked.
        selectedAdapter = new ComprobanteCustomAdapter(context, MainActivity.cuotas_comprobante);
        selectedAdapter.setCustomObjectListener(() -> { calculo();});

        lvGrilla.setAdapter(selectedAdapter);
        registerForContextMenu(lvGrilla);

        calculo();
    }

    /**
     * Recomputes both totals from scratch each time rather than adjusting them, so it is safe to
     * call after any change; e.g. checked cuotas 100+10 and 50+0 with values 100 and 40 show Total
     * 160.00 and Valores 140.00. It then refreshes both lists so their rows redraw.
     */
    private void calculo(){
        total = 0;
        for (int i=0; i<MainActivity.cuotas_comprobante.size();i++){
            Cuota cuota = MainActivity.cuotas_comprobante.get(i);
            if (cuota.getChecked())
                total += cuota.importe + cuota.interes;
        }

        total_valores = 0;
        for (int i=0; i < valores.size(); i++){
            Valor v = valores.get(i);
            total_valores += v.importe;
        }

        etTotal.setText("Total: " + Utils.FormatoMoneda(total,2));
        etValores.setText("Valores: " + Utils.FormatoMoneda(total_valores,2));

        ((BaseAdapter) lvGrilla.getAdapter()).notifyDataSetInvalidated();
        ((BaseAdapter) lista_valores.getAdapter()).notifyDataSetInvalidated();
    }

    // *************************************************************************
    private void grabarDatos() {
        // Ignores repeated save requests while a POST is in flight.
        if (grabando_datos)
            return;

        final String fecha = Utils.getCurrentDate();
        leyenda[0]=l1.getText().toString();
        leyenda[1]=l2.getText().toString();
        leyenda[2]=l3.getText().toString();
        leyenda[3]=l4.getText().toString();
        leyenda[4]=l5.getText().toString();

        // Validation order: date first, then a positive cuota total; each failure returns to the
        // cuotas page and leaves grabando_datos false.
        if (!Utils.isDate(fecha)) {
            Utils.showMessage(this, "Fecha Inválida");
            viewPager.setCurrentItem(0);
            return ;
        }

        if (total <=0) {
            Utils.showMessage(this, "No hay cuotas seleccionadas");
            viewPager.setCurrentItem(0);
            return ;
        }
         // Set only after validation, so a rejected attempt can be retried straight away.
         grabando_datos = true;

         // ------------ Carga Datos Comprobante
        MainActivity.comprobante.fecha = fecha;
        MainActivity.comprobante.codigoPerfil = 0;
        MainActivity.comprobante.total = total;
        MainActivity.comprobante.leyenda1 = leyenda[0];
        MainActivity.comprobante.leyenda2 = leyenda[1];
        MainActivity.comprobante.leyenda3 = leyenda[2];
        MainActivity.comprobante.leyenda4 = leyenda[3];
        MainActivity.comprobante.leyenda5 = leyenda[4];

        // Only the ticked cuotas go into the comprobante; the rest of the fetched list is left
        // out.
        MainActivity.comprobante.cuotas = new ArrayList<>();

        for (int i=0; i<MainActivity.cuotas_comprobante.size();i++){
            Cuota cuota = MainActivity.cuotas_comprobante.get(i);
            if (cuota.getChecked())
                MainActivity.comprobante.cuotas.add(cuota);
        }

        // Values are grouped per codigoCuenta: each account gets one CuentaFondo whose importe is
        // the sum, with every cheque or coupon appended to it. E.g. two cheques of 100 and 50 on
        // account 5 become one entry with importe 150 and two cheques.
        MainActivity.comprobante.valores = new ArrayList<>();
        for (int i=0; i < valores.size(); i++) {
            Valor v = valores.get(i);

            int idx = -1;

            for (int j=0; j< MainActivity.comprobante.valores.size() ; j++) {
                if (MainActivity.comprobante.valores.get(j).codigoCuenta == v.codigoCuenta) {
                    idx=j;
                    break;
                }
            }

            if (idx==-1) {
                // The cheque list is created only for type "C" and the coupon list only for type
                // "T", matching the appends below.
                CuentaFondo cf = new CuentaFondo();
                if (v.tipoCuenta.equals("C"))
                    cf.datosCheque = new ArrayList<>();
                if (v.tipoCuenta.equals("T"))
                    cf.datosTarjeta = new ArrayList<>();

                MainActivity.comprobante.valores.add(cf);
                idx = MainActivity.comprobante.valores.size() -1;
            }

            CuentaFondo cf = MainActivity.comprobante.valores.get(idx);

            cf.tipoCuenta = v.tipoCuenta;
            cf.codigoCuenta = v.codigoCuenta;
            cf.importe += v.importe;
            if (cf.tipoCuenta.equals("C"))
                cf.datosCheque.add(v.cheque);
            if (cf.tipoCuenta.equals("T"))
                cf.datosTarjeta.add(v.cupon);
        }

        // Without a captured signature the comprobante's firma field is left untouched.
        if (firma!=null)
            MainActivity.comprobante.firma = Base64.encodeToString(firma, Base64.DEFAULT);

        // ------------ Llama Web Service
        RequestQueue queue = Utils.getRequestQueue(this);

        // Device UUID and token travel as query parameters, and the comprobante travels as the
        // body.
        final String URL = MainActivity.param.URL + "/club/cobro_cuotas" + "?nombre_base=" +
                MainActivity.perfil.nombreBase + "&id=" + MainActivity.param.getUUID() + "&cipher_text=" +
                MainActivity.getToken();

        // Only @Expose-annotated fields of the comprobante are serialized into the body.
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.setPrettyPrinting().create();
        final String body = gson.toJson(MainActivity.comprobante);

        // Non-cancelable, so the user cannot leave the save half-done; each callback cancels it
        // before posting to the handler.
        dialog = new ProgressDialog(ComprobanteActivity.this);
        dialog.setCancelable(false);
        dialog.setMessage("Grabando Comprobante");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setProgress(0);
        dialog.setMax(0);
        dialog.show();

        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.POST, URL, MainActivity.param, body,
                response -> {
                    // On success the reply is parsed into a Comprobante, which the handler reads
                    // for the number and PDF.
                    respComprobante = new Gson().fromJson(response, Comprobante.class);
                    dialog.cancel();
                    handler.sendEmptyMessage(MESSAGE_COMPROBANTE_GRABADO_OK);
                }, error -> {
                    // Default text, replaced by the server's errores when the error body parses as
                    // ErrorResponse; a parse failure keeps the default.
                    msg_error = "Error al grabar comprobante";
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.data != null) {
                        Log.e("REST", "error ..." + new String(networkResponse.data));
                        try {
                            msg_error = new Gson().fromJson(new String(networkResponse.data),
                                    ErrorResponse.class).getErrores();
                        }catch (Exception e) {
                        }
                    }

                    dialog.cancel();
                    handler.sendEmptyMessage(MESSAGE_COMPROBANTE_GRABADO);
                }
        );
        queue.add(stringRequest);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // Both lists are registered for context menus, but only the values list builds one;
        // info.position indexes valores.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only the values list has a menu: a row of the cuotas grid is no value.
        if (v.getId() != R.id.listaValores)
            return;
        final Valor val = valores.get(info.position);
        menu.setHeaderTitle(val.descCuenta);
        String[] menuItems = getResources().getStringArray(R.array.menu_valores);
        for (int i = 0; i<menuItems.length; i++) {
            // Group id is the view id and item id is the array index; onContextItemSelected relies
            // on both.
            menu.add(v.getId(), i, i, menuItems[i]);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int ctx = item.getGroupId();

        // A position of -1 carries no row, so the selection is consumed with nothing done.
        if (info.position==-1)
            return true;
        if (ctx==R.id.listaValores) {
            // Deletion goes through handleBorrarValor, which acts on the adapter's selected row
            // and handles the Mercado Pago refund prompt.
            if (menuItemIndex == 0) { // Borrar
                handleBorrarValor();
            }
        }
        return true;
    }

    // ------------------------------------------------------------------- Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_comprobante, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_previous:
                if (this.viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
                break;
            case R.id.action_next:
                // Advances one page while the current index is below the page count.
                if (this.viewPager.getCurrentItem() < Objects.requireNonNull(this.viewPager.getAdapter()).getCount()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
                break;
            case R.id.action_save:
                // When the profile requires a signature (exigeFirma == 1), saving continues only
                // from the signature dialog's Accept path.
                if (!grabando_datos) {
                    if (MainActivity.perfil.exigeFirma == 1)
                        getFirma();
                    else
                        grabarDatos();
                }
                break;
            default:
                break;
        }

        return true;
    }

    // ------------------------------------------------------------------------------ Firma
    public void getFirma() {
        // Cleared first so that a cancelled or failed capture can never send an older signature.
        firma = null;
        View subView = LayoutInflater.from(context).inflate(R.layout.dlg_finger_paint, null);
        AlertDialog.Builder subBuilder = new AlertDialog.Builder(context);
        subBuilder.setView(subView);
        subBuilder.setTitle("Ingrese su Firma");

        final AlertDialog subAlertD = subBuilder.create();

        CustomDrawingView dv = subView.findViewById(R.id.dv);
        Button btnClear=subView.findViewById(R.id.clear);
        Button btnAccept=subView.findViewById(R.id.accept);
        Button btnCancel=subView.findViewById(R.id.cancel);

        btnClear.setOnClickListener(view -> {
            dv.clearDrawing();
        });
        btnAccept.setOnClickListener(view -> {
            // saveDrawing returning null is treated as no signature.
            firma= dv.saveDrawing();
            handler.sendEmptyMessage(firma!=null?MESSAGE_FIRMA_GRABADA:MESSAGE_FIRMA_INCORRECTA);
            subAlertD.dismiss();

        });
        btnCancel.setOnClickListener(view -> {
            // Cancel reports an incorrect signature, which only shows the warning; no save
            // follows.
            handler.sendEmptyMessage(MESSAGE_FIRMA_INCORRECTA);
            subAlertD.dismiss();
        });

        subAlertD.show();
    }

    /**
     * Opens the add-value dialog: the chosen fund account's type shows the cheque panel ("C") or
     * the coupon panel ("T"). The amount is prefilled with the uncovered balance, and a valid
     * entry is appended to valores, which may then trigger a QR charge.
     */
    public void agregarValor(){
        View subView = LayoutInflater.from(context).inflate(R.layout.dlg_cheque, null);
        AlertDialog.Builder subBuilder = new AlertDialog.Builder(context);
        subBuilder.setView(subView);

        final LinearLayout pnBanco = subView.findViewById(R.id.pnBanco);
        pnBanco.setVisibility(View.GONE);
        final LinearLayout pnCupon = subView.findViewById(R.id.pnCupon);
        pnCupon.setVisibility(View.GONE);

        final Spinner cboCuenta= subView.findViewById(R.id.cboCuenta);
        // With no fund accounts on the sale profile the dialog is never shown.
        if (MainActivity.comprobante.perfilVenta.cuentasFondo==null)
            return;

        // Spinner rows carry the description as label and codigoCuenta as a string key, parsed
        // back to float on selection.
        String[][] cuentas = new String[MainActivity.comprobante.perfilVenta.cuentasFondo.size()][2];
        for (int j=0; j< MainActivity.comprobante.perfilVenta.cuentasFondo.size(); j++) {
            CuentaFondo cf = MainActivity.comprobante.perfilVenta.cuentasFondo.get(j);
            cuentas[j][0] = cf.descCuenta;
            cuentas[j][1] = "" + cf.codigoCuenta;
        }

        Utils.fillSpinner(cboCuenta,cuentas);

        cboCuenta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if( cboCuenta.getSelectedItem() == null )
                    return;
                // The key is matched against the profile's accounts to toggle the two detail
                // panels; only the first match counts.
                float codigoCuenta = Float.parseFloat(((RegSpinner) cboCuenta.getSelectedItem()).key);

                for (int j=0; j< MainActivity.comprobante.perfilVenta.cuentasFondo.size(); j++) {
                    CuentaFondo cf1 = MainActivity.comprobante.perfilVenta.cuentasFondo.get(j);
                    if(cf1.codigoCuenta == codigoCuenta) {
                        pnBanco.setVisibility(cf1.tipoCuenta.equals("C")?View.VISIBLE:View.GONE);
                        pnCupon.setVisibility(cf1.tipoCuenta.equals("T")?View.VISIBLE:View.GONE);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final Spinner cboTipo= (Spinner) subView.findViewById(R.id.cboTipo);
        // Cheque kinds: "C" and "D"; choosing "D" enables the emission-date field below.
        String[][] tiposCheque = new String[2][2];
        tiposCheque[0][0] ="Común";
        tiposCheque[0][1] ="C";
        tiposCheque[1][0] ="Diferido";
        tiposCheque[1][1] ="D";
        Utils.fillSpinner(cboTipo,tiposCheque);

        EditText edNombre = (EditText) subView.findViewById(R.id.edNombre);
        edNombre.setText(MainActivity.comprobante.nombreCliente);

        EditText edImporte = (EditText) subView.findViewById(R.id.edImporte);
        edImporte.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Prefills what is still uncovered; e.g. total 160 and values 100 give "60.0", and a
        // covered or exceeded total gives "0.0".
        if(total-total_valores>0)
            edImporte.setText(Double.toString(total-total_valores));
        else
            edImporte.setText(Double.toString(0));

        EditText edCodigoBanco = (EditText) subView.findViewById(R.id.edCodigoBanco);
        EditText edBanco = (EditText) subView.findViewById(R.id.edBanco);
        EditText edNumeroCheque = (EditText) subView.findViewById(R.id.edNumeroCheque);
        EditText edVencim = (EditText) subView.findViewById(R.id.edVencimiento);
        edVencim.setOnClickListener(v -> {
            Utils.showDatePickerDialog(getSupportFragmentManager(), (EditText) v);
        });

        //-- datos de tarjeta
        EditText edLote = (EditText) subView.findViewById(R.id.edLote);
        // Default lot "0000" passes the four-character check applied on Done.
        edLote.setText("0000");

        EditText edCupon = (EditText) subView.findViewById(R.id.edCupon);

        EditText edCuotas = (EditText) subView.findViewById(R.id.edCuotas);
        edCuotas.setText("1");

        EditText edCodigoAut = (EditText) subView.findViewById(R.id.edCodigoAut);

        final EditText edEmision = (EditText) subView.findViewById(R.id.edEmision);
        edEmision.setEnabled(false);
        edEmision.setOnClickListener(v -> {
            Utils.showDatePickerDialog(getSupportFragmentManager(), (EditText) v);
        });

        cboTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if( cboTipo.getSelectedItem() == null )
                    return;
                String key = ((RegSpinner) cboTipo.getSelectedItem()).key;
                edEmision.setEnabled(key.equals("D"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //-----------------------------

        subBuilder.setCancelable(false)
                .setPositiveButton("Hecho",null)
                .setNegativeButton("Cancelar", (dialog, id) -> dialog.cancel());

        final AlertDialog subAlertD = subBuilder.create();
        subAlertD.show();


        subAlertD.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    final Valor valor = new Valor();
                    valor.codigoCuenta = Float.parseFloat(((RegSpinner)cboCuenta.getSelectedItem()).key);
                    valor.descCuenta = ((RegSpinner)cboCuenta.getSelectedItem()).value;
                    valor.importe = Utils.getNum(edImporte.getText().toString());

                    // Type and forma de cobro come from the matching profile account, not from the
                    // spinner row.
                    for (int j=0; j< MainActivity.comprobante.perfilVenta.cuentasFondo.size(); j++) {
                        CuentaFondo cf = MainActivity.comprobante.perfilVenta.cuentasFondo.get(j);
                        if(cf.codigoCuenta == valor.codigoCuenta) {
                            valor.tipoCuenta = cf.tipoCuenta;
                            valor.formaCobro = cf.formaCobro;
                            break;
                        }
                    }

                    // Non-positive amounts are ignored silently and the dialog stays open.
                    if (valor.importe <= 0)
                        return ;

                    if (valor.tipoCuenta.equals("T")) {
                        final Cupon cupon = new Cupon();
                        cupon.codigoCuenta = valor.codigoCuenta;
                        cupon.importe = valor.importe;

                        cupon.lote = edLote.getText().toString();
                        cupon.cupon = Utils.getInt(edCupon.getText().toString());
                        cupon.cuotas = Utils.getInt(edCuotas.getText().toString());
                        cupon.codigoAutorizacion = edCodigoAut.getText().toString();

                        // Card coupons need a lot of exactly four characters that Utils.getInt
                        // reads as non-negative, plus non-zero coupon and instalment numbers; e.g.
                        // lot "123" keeps the dialog open.
                        if (Utils.getInt(cupon.lote) <0 || cupon.lote.length() != 4) {
                            return;
                        }

                        if (cupon.cupon == 0) {
                            return;
                        }

                        if (cupon.cuotas == 0) {
                            return;
                        }

                        valor.cupon = cupon;
                    }

                    // Cheque fields are copied as typed, with no checks.
                    if (valor.tipoCuenta.equals("C")) {
                        final Cheque cheque = new Cheque();
                        cheque.codigoBanco = edCodigoBanco.getText().toString();
                        cheque.descBanco = edBanco.getText().toString();
                        cheque.numeroCheque = edNumeroCheque.getText().toString();
                        cheque.vencimiento = edVencim.getText().toString();
                        valor.cheque = cheque;
                    }

                    // The new value becomes the selected row, so a following showQR or delete
                    // targets it.
                    valores.add(valor);
                    valoresAdapter.setSelectedPosition(valores.size() -1);
                    calculo();
                    subAlertD.dismiss();

                    // A value whose forma de cobro is "MPA" starts the QR charge at once for the
                    // row just selected.
                    if(valor.formaCobro.equals("MPA")) {
                        showQR();
                    }
                });
    }

    /**
     * Acts only on the selected value when it is positive and "MPA". The callback stores the
     * returned QR id on that row, and handleBorrarValor later uses it to offer a refund.
     */
    public void showQR() {
        int position = valoresAdapter.getSelectedPosition();
        if(position != -1) {
            Valor valor = valores.get(position);
            if(valor.importe > 0 && valor.formaCobro.equals("MPA")) {
                mercadoPagoQR.showQR(valor.importe, mp_qr_id -> {
                    Log.e("REST", "onPago -> mp_qr_id: " + mp_qr_id);
                    valores.get(position).idMercadoPagoQR = mp_qr_id;
                });
            }
        }
    }

    /**
     * POSTs a refund request for the given QR id with the current comprobante as body. Success
     * posts MESSAGE_MERCADO_PAGO_REEMBOLSADO, which removes the selected value; failure reuses the
     * save-failure message to show msg_error.
     */
    public void reembolsoMercadoPago(String id) {
        RequestQueue queue = Utils.getRequestQueue(this);
        final String URL = MainActivity.param.URL +
                "/club/mercadopago/preference/" + id + "/refunds" +
                "?nombre_base=" + MainActivity.perfil.nombreBase +
                "&id=" + MainActivity.param.getUUID() +
                "&cipher_text=" + MainActivity.getToken();

        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.setPrettyPrinting().create();
        final String body = gson.toJson(MainActivity.comprobante);

        dialog = new ProgressDialog(ComprobanteActivity.this);
        dialog.setCancelable(false);
        dialog.setMessage("Generando Reembolso Mercado Pago");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setProgress(0);
        dialog.setMax(0);
        dialog.show();

        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.POST, URL, MainActivity.param, body,
                response -> {
                    dialog.cancel();
                    handler.sendEmptyMessage(MESSAGE_MERCADO_PAGO_REEMBOLSADO);
                }, error -> {
                    msg_error = "Error al generar reembolso mercado pago";
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.data != null) {
                        Log.e("REST", "error ..." + new String(networkResponse.data));
                        try {
                            msg_error = new Gson().fromJson(new String(networkResponse.data),
                                    ErrorResponse.class).getErrores();
                        }catch (Exception e) { }
                    }

                    dialog.cancel();
                    handler.sendEmptyMessage(MESSAGE_COMPROBANTE_GRABADO);
                }
        );
        queue.add(stringRequest);
    }

    /**
     * An "MPA" value with a stored QR id asks first: "No" removes it without a refund, while "Si"
     * starts the refund, and removal then waits for its success message. Any other value is
     * removed at once.
     */
    public void handleBorrarValor() {
        int position = valoresAdapter.getSelectedPosition();
        if(position != -1) {
            Valor valor = valores.get(position);
            Log.e("REST", "valor.idMercadoPagoQR: " + valor.idMercadoPagoQR);
            if (valor.formaCobro.equals("MPA") && !valor.idMercadoPagoQR.equals("")) {
                new AlertDialog.Builder(this)
                        .setTitle("Borrar " + valor.descCuenta)
                        .setMessage("Tiene Mercado Pago asociado.\n¿Devuelve Valor?")
                        .setNegativeButton("No", (dialog, id) -> {
                            borraValor();
                        })
                        .setPositiveButton("Si", (dialog, id) -> {
                            reembolsoMercadoPago(valor.idMercadoPagoQR);
                        })
                        .create().show();
            } else {
                borraValor();
            }
        }
    }


    /**
     * Removes the selected row and recomputes totals; with no selection (-1) nothing changes.
     */
    public void borraValor() {
        int position = valoresAdapter.getSelectedPosition();
        if(position != -1) {
            valores.remove(position);
            calculo();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Serves the three pre-inflated pages in tab order (cuotas, valores, leyendas) instead of
     * inflating views per position.
     */
    class MainPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            switch (position) {
                case 0:
                    view = page1;
                    break;
                case 1:
                    view = page2;
                    break;
                case 2:
                    view = page3;
                    break;
            }
            // The same view object is returned as the page key, which isViewFromObject matches by
            // identity.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
