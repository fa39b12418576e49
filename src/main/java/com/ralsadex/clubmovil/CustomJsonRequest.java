/*
 * Volley request that sends an optional JSON body and expects a JSON array reply, which it wraps
 * together with the response headers in one JSONObject for the listener. Every request carries
 * Basic auth built from the Parametros user and password plus a Token header. It uses a 60-second
 * timeout with Volley's default retry count and backoff. When both a raw string body and pJson are
 * given, the string is sent.
 */
package com.ralsadex.clubmovil;

import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonRequest extends JsonObjectRequest {
    private final String user;
    private final String pwd;
    private final String token;
    private final String body;

    /**
     * Milliseconds, so each attempt waits up to 60 seconds.
     */
    private final int socketTimeout = 60000;

    public CustomJsonRequest(int pMethod, String url, Parametros parametros, String pBody,
                             JSONObject pJson, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The parent keeps pJson, which getBody falls back to when no string body was given.
        super(pMethod, url, pJson, listener, errorListener);

        user = parametros.User;
        pwd = parametros.Password;
        token = parametros.Token;
        body = pBody;

        setRetryPolicy(new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


    }

    public CustomJsonRequest(int pMethod, String url, Parametros parametros,
                             JSONObject pJson, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(pMethod, url, pJson, listener, errorListener);

        user = parametros.User;
        pwd = parametros.Password;
        token = parametros.Token;
        // A null body makes getBody fall back to the parent's pJson.
        body = null;

        setRetryPolicy(new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();

        String s = user + ":" + pwd;
        // Example: user "a" and pwd "b" give "a:b", which NO_WRAP encodes as "Basic YTpi" with no
        // trailing newline.
        String auth = "Basic " + Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
        params.put("Authorization", auth);
        params.put("Token", token);

        return params;
    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        try {
            // Uses the charset from the Content-Type header and falls back to utf-8.
            String utf8String = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The reply must be a top-level JSON array; an object or other text throws
            // JSONException, which becomes a ParseError. On success the listener gets {"data":
            // [...], "headers": {...}}.
            JSONArray array = new JSONArray(utf8String);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", array);
            jsonObject.put("headers", new JSONObject(response.headers));

            // The cache entry is built from the response headers.
            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }

    }

    @Override
    public byte[] getBody()  {
        // Sent as UTF-8 to match the content type. Without pBody, pJson is sent, or no body when
        // that is null too.
        return body == null ? super.getBody() : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType()  {
        // The same content type is declared whichever body source getBody uses.
        return "application/json; charset=utf-8";
    }


}
