/*
 * Volley request for text replies that sends an optional raw body declared as UTF-8 JSON. It
 * attaches the same Basic auth and Token headers as CustomJsonRequest and allows 300 seconds per
 * attempt with Volley's default retries and backoff.
 */
package com.ralsadex.clubmovil;

import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CustomStringRequest extends StringRequest {
    private final String user;
    private final String pwd;
    private final String token;
    private final String body;

    /**
     * 300000 ms is 5 minutes per attempt.
     */
    private final int socketTimeout = 300000;

    public CustomStringRequest(int method, String url, Parametros parametros,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        user = parametros.User;
        pwd = parametros.Password;
        token = parametros.Token;
        // A null body makes getBody return null, so no body bytes are supplied.
        body = null;

        setRetryPolicy(new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    public CustomStringRequest(int method, String url, Parametros parametros, String pBody,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        user = parametros.User;
        pwd = parametros.Password;
        token = parametros.Token;
        body = pBody;

        setRetryPolicy(new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();

        String s = user + ":" + pwd;
        // Example: user "a" and pwd "b" give "Basic YTpi".
        String auth = "Basic " + Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
        params.put("Authorization", auth);
        params.put("Token", token);

        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        // Always decodes as UTF-8 and ignores any charset in the response headers.
        return Response.success(new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }


    @Override
    public byte[] getBody()  {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType()  {
        return "application/json; charset=utf-8";
    }

}
