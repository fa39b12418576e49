package com.ralsadex.clubmovil;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers from the offline database (MainActivity.db) what the server answers on line.
 */
public class RestOffline {

    /**
     * Members whose name, code or document holds q, as a JSON array of their rows.
     */
    public static String getClientes(String q, Context context) {
        JSONArray jArray = new JSONArray();
        String like = "%" + q + "%";
        try (Cursor cursor = MainActivity.db.rawQuery("SELECT * FROM clientes"
                        + " WHERE nombre_cliente LIKE ? OR codigo_cliente LIKE ? OR cuit LIKE ?"
                        + " ORDER BY nombre_cliente", new String[]{like, like, like})) {
            while (cursor.moveToNext()) {
                JSONObject record = new JSONObject();
                JSONHelper.AddDatasetToJSON(cursor, record);
                jArray.put(record);
            }
        } catch (Exception ex) {
            Log.e("REST", "getClientes: " + ex.getMessage());
        }
        return jArray.toString();
    }
}
