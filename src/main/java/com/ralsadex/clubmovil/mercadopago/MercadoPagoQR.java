/*
 * Shows a dialog with a payment QR code for an amount, and tells a listener when that amount is
 * confirmed as paid. showQR starts a chain of calls: the store request, then the POS request,
 * which starts the QR image download and opens the dialog. The Aceptar button posts an order and
 * keeps its id in mp_qr_id. The Consultar button, or a socket notification naming that id, then
 * runs consultarPago, which sends PAGO_ACEPTADO to handler once the server reports the order paid.
 * The socket opened in the constructor stays open until cerrar is called.
 */
package com.ralsadex.clubmovil.mercadopago;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralsadex.clubmovil.CustomStringRequest;
import com.ralsadex.clubmovil.ErrorResponse;
import com.ralsadex.clubmovil.MainActivity;
import com.ralsadex.clubmovil.NotificaWS;
import com.ralsadex.clubmovil.R;
import com.ralsadex.clubmovil.Utils;

import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class MercadoPagoQR {

    /**
     * Set by showQR; given mp_qr_id once the payment is confirmed.
     */
    ObjectListenerMP listener;

    public  interface ObjectListenerMP {
        public void onPago(String id);
    }
    Context context;
    /**
     * Spinner shown while the order is being created; both POST callbacks cancel it.
     */
    ProgressDialog dialog;
    /**
     * Views of the dlg_qr layout; getSucursalMP inflates and finds them again on every showQR.
     */
    View promptsViewMP;
    ImageView imgQR;
    TextView etSucursalMP,etCajaMP, etImporteMP;
    Button btnConsultar,btnAceptar;

    /**
     * Reset to null by getSucursalMP and set by getPosMP; grabarMercadoPagoQR reads its
     * external_id.
     */
    PosMP posMP = null;
    /**
     * Amount to charge; consultarPago compares it with == to the reported paid amount, so 149.99
     * against 150.0 does not match.
     */
    double mp_qr_importe = 0;
    /**
     * Stays empty until an order is created; while it is empty, socket notifications are ignored.
     */
    String mp_qr_id = "";

    OkHttpClient client;
    WebSocket webSocket;
    /**
     * Message code sent to handler; handling it shows the accepted state.
     */
    public static final int PAGO_ACEPTADO = 1000;



    public MercadoPagoQR(Context context) {

        this.context = context;
        String url = MainActivity.param.URL;
        url = url.replace("http","ws");
        url = url + "/notifica?sistema=Club&usuario="+MainActivity.param.getUUID();
        client = new OkHttpClient();
        Request request = new Request.Builder().url( url ).build();
        webSocket = client.newWebSocket(request, new NotificaWebSocketListener());
    }

    /**
     * Closes the notification socket. The screen that built this helper calls it when it is
     * destroyed.
     */
    public void cerrar() {
        // 1000 is the WebSocket normal-closure status code.
        webSocket.close(1000, null);
    }

    /**
     * Nothing appears until both the store and POS requests succeed; if either fails, the error is
     * only logged and no dialog opens.
     */
    public void showQR(double importe,  ObjectListenerMP handler)
    {
        this.listener=handler;
        mp_qr_importe = importe;
        getSucursalMP();
    }

        /**
         * Created when the field is initialised, so it uses the Looper of the thread that
         * constructs this object; returning true marks each message as handled.
         */
        Handler handler = new Handler(message -> {
        if (message.what == PAGO_ACEPTADO){
            setPagoAceptado();
        }
        return true;
    });

    /**
     * Uses the views inflated by getSucursalMP, so it needs showQR to have run first.
     */
    void setPagoAceptado(){
        imgQR.setImageDrawable(context.getResources().getDrawable(R.mipmap.pago_aceptado));
        btnConsultar.setVisibility(View.GONE);
        if(listener!=null){
            listener.onPago(mp_qr_id);
        }
    }

    void getSucursalMP()
    {
        // A fresh view is inflated each time, so views from an earlier dialog are no longer
        // updated.
        LayoutInflater li = LayoutInflater.from(context);
        promptsViewMP = li.inflate(R.layout.dlg_qr, null);
        posMP = null;
        imgQR = (ImageView) promptsViewMP.findViewById(R.id.imgQR);
        etSucursalMP = (TextView) promptsViewMP.findViewById(R.id.etSucursalMP);
        // Shows the configured branch and till codes first; the responses replace them with names
        // from the server.
        etSucursalMP.setText(MainActivity.perfil.mpSucursal);
        etCajaMP = (TextView) promptsViewMP.findViewById(R.id.etCajaMP);
        etCajaMP.setText(MainActivity.perfil.mpCaja);
        etImporteMP = (TextView) promptsViewMP.findViewById(R.id.etImporteMP);
        etImporteMP.setText(Utils.FormatoMoneda(mp_qr_importe,2));
        btnAceptar = (Button)  promptsViewMP.findViewById(R.id.btnAceptar);
        btnAceptar.setVisibility(View.VISIBLE);
        // Only Aceptar is visible at first; Consultar appears after an order is created.
        btnAceptar.setOnClickListener(view -> grabarMercadoPagoQR());
        btnConsultar = (Button)  promptsViewMP.findViewById(R.id.btnConsultar);
        btnConsultar.setVisibility(View.GONE);
        btnConsultar.setOnClickListener(view -> consultarPago());
        RequestQueue queue = Utils.getRequestQueue(context);
        String url =  MainActivity.param.URL + "/club/mercadopago/stores/" + MainActivity.perfil.mpSucursal + "?nombre_base=" + MainActivity.perfil.nombreBase;
        CustomStringRequest stringRequest = new CustomStringRequest(com.android.volley.Request.Method.GET,
                url,MainActivity.param,
                response -> {
                    // Gson returns null for an empty body, and then the chain stops here.
                    StoreMP objMP  = new Gson().fromJson(response, StoreMP.class);
                    if (objMP != null) {
                        etSucursalMP.setText(objMP.name);
                        getPosMP();
                    }
                },
                error -> Log.e("REST","error:"+error.getMessage()));
        queue.add(stringRequest);
    }

    void getPosMP()
    {
        RequestQueue queue = Utils.getRequestQueue(context);
        String url =  MainActivity.param.URL + "/club/mercadopago/pos/" + MainActivity.perfil.mpCaja + "?nombre_base=" + MainActivity.perfil.nombreBase;
        CustomStringRequest stringRequest = new CustomStringRequest(com.android.volley.Request.Method.GET,
                url,MainActivity.param,
                    response ->
                    {
                        // posMP must be set before the dialog opens, because Aceptar reads
                        // posMP.external_id.
                        posMP = new Gson().fromJson(response, PosMP.class);
                        if (posMP != null) {
                            etCajaMP.setText(posMP.name);
                            // The image loads in the background, so the dialog may open before the
                            // QR is drawn.
                            new DownloadImageFromInternet(imgQR).execute(posMP.qr.image);
                            abrirDialogoQR();
                        }
                    },
                    error ->
                    {
                        Log.e("REST","error:"+error.getMessage());
                    }
                );
            queue.add(stringRequest);

    }

    /**
     * Accepts the payment only when all four checks pass: for example, with mp_qr_id "abc" and
     * amount 150.0, the response needs preference_id "abc", paid_amount 150.0, status "closed" and
     * order_status "paid".
     */
    void consultarPago(){
        RequestQueue queue = Utils.getRequestQueue(context);
        String url =  MainActivity.param.URL + "/club/mercadopago/preference/" + mp_qr_id  + "?nombre_base=" + MainActivity.perfil.nombreBase;
        CustomStringRequest stringRequest = new CustomStringRequest(com.android.volley.Request.Method.GET,
                url,MainActivity.param,
                response ->
                {
                    // A null status or id in the response throws inside the checks; it is caught
                    // and logged, and nothing is accepted.
                    try{
                            PreferenceMP  preferenceMP  = new Gson().fromJson(response, PreferenceMP.class);
                            if (preferenceMP != null) {

                             if(  preferenceMP.preferenceId.equals(mp_qr_id) &&
                                     preferenceMP.paidAmount == mp_qr_importe &&
                                     preferenceMP.status.equals("closed") &&
                                     preferenceMP.orderStatus.equals("paid"))
                             {
                                 // Goes through handler, the same route as a query started by a
                                 // socket notification.
                                 handler.sendEmptyMessage(MercadoPagoQR.PAGO_ACEPTADO);
                             }
                        }
                    }catch (Exception e){
                        Log.e("REST","error:"+e.getMessage());
                    }
                },
                error ->
                {
                    Log.e("REST","error:"+error.getMessage());
                }
        );
        queue.add(stringRequest);
    }

    private class NotificaWebSocketListener extends WebSocketListener
    {

        @Override
        public void onOpen(WebSocket webSocket, Response response)
        {
            Log.e("REST","onOpen");
        }

        @Override
        public void onMessage(WebSocket webSocket, String message)
        {
            Log.e("REST",message);
            try{
                NotificaWS notifica = new Gson().fromJson(message, NotificaWS.class);
                if(notifica != null)
                {
                    // Acts only on notifications of type 6000 whose mensaje equals the current
                    // order id.
                    if(notifica.tipo == 6000 && !mp_qr_id.isEmpty() && notifica.mensaje.equals(mp_qr_id))
                    {
                        // OkHttp calls listeners on its own threads, so the query is posted to
                        // handler's thread.
                        handler.post(() -> consultarPago());
                    }
                }

            }catch (Exception e){
                Log.e("REST",e.getMessage());
            }
        }


        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e("REST","onFailure");
        }
    }


    /**
     * Builds a one-item order for the whole amount; it runs only from Aceptar, which is shown once
     * posMP is set.
     */
    void grabarMercadoPagoQR()
    {

        ItemMP item = new ItemMP();
        item.id = MainActivity.comprobante.codigoCliente;
        item.title = "Pago a " + MainActivity.perfil.nombreEmpresa;
        item.description = MainActivity.comprobante.nombreCliente;
        item.unit_price = mp_qr_importe;
        item.quantity = 1;
        item.picture_url ="";

        QrMP objMP= new QrMP();
        objMP.external_reference = MainActivity.perfil.nombreEmpresa;
        objMP.pos = posMP.external_id;
        objMP.items = new ArrayList<ItemMP>();
        objMP.items.add(item);

        RequestQueue queue = Utils.getRequestQueue(context);
        // The base name, device UUID and token are sent as query parameters; the order goes as the
        // JSON body.
        String url =  MainActivity.param.URL + "/club/mercadopago/qr?nombre_base=" + MainActivity.perfil.nombreBase  + "&id=" + MainActivity.param.getUUID() + "&cipher_text=" + MainActivity.getToken();
        GsonBuilder builder = new GsonBuilder();
        // Only @Expose fields are written, and every field of QrMP and ItemMP carries it.
        builder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = builder.setPrettyPrinting().create();
        String json = gson.toJson(objMP);
        // Cleared before the POST so that notifications and queries for an earlier order no longer
        // match.
        mp_qr_id = "";
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage("Generando QR Mercado Pago");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setProgress(0);
        dialog.setMax(0);
        dialog.show();
        queue.add(new CustomStringRequest(com.android.volley.Request.Method.POST, url,MainActivity.param,json,
                // listener
                response -> {
                    dialog.cancel();
                    PreferenceMP objResp = gson.fromJson(response, PreferenceMP.class);
                    if(objResp!=null){
                        // From now on only Consultar is offered, so the same dialog cannot create
                        // a second order.
                        mp_qr_id = objResp.id;
                        btnAceptar.setVisibility(View.GONE);
                        btnConsultar.setVisibility(View.VISIBLE);
                    }
                },// error
                error -> {
                    String err = "Error al generar QR MP";
                    String msgerr = "";
                    // Tries to read the server's error body as ErrorResponse and falls back to the
                    // generic text; either way, the message is only logged.
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        msgerr = new String((error.networkResponse.data));
                        Log.e("REST", "error ..."+msgerr);
                        try {
                            err = new Gson().fromJson(msgerr , ErrorResponse.class).getErrores();
                        } catch (Exception ee) {
                            err = "Error al generar QR MP";
                        }
                    }
                    Log.e("REST", err);
                    dialog.cancel();
                }
        ));

    }


    /**
     * Cerrar only dismisses the dialog; the socket stays open until cerrar is called.
     */
    void abrirDialogoQR(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(promptsViewMP);
        dialogBuilder
                .setCancelable(false)
                .setTitle("QR Mercado Pago")
                .setNegativeButton("Cerrar", (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }



    /**
     * Static, so it holds only the target ImageView. If the download fails it returns null, and
     * setImageBitmap(null) leaves the view empty.
     */
    private static class DownloadImageFromInternet extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownloadImageFromInternet(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String imageURL = urls[0];
            Bitmap bimage = null;
            try (InputStream in = new java.net.URL(imageURL).openStream()) {
                bimage = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                Log.e("Error Message", e.getMessage());
                e.printStackTrace();
            }
            return bimage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }



}
