/*
 * Turns SQLite query results into JSON text. DatasetToJSON runs SQL on the shared MainActivity.db,
 * builds one JSONObject per row with AddDatasetToJSON, and returns the rows as a JSON array
 * string, leaving the row count in TotalCount.
 */
package com.ralsadex.clubmovil;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper {

    /**
     * Row count of the latest query DatasetToJSON started. It is set before any row is read, so it
     * keeps that value even if reading fails later.
     */
    public static int TotalCount;

    public static void AddDatasetToJSON(Cursor cursor, JSONObject record) {

        try {

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String columnname = cursor.getColumnName(i);
                // Integers go in as long and floats as double; NULL, text and any other type go
                // through getString.
                switch (cursor.getType(i)) {

                    case Cursor.FIELD_TYPE_INTEGER:
                        record.put(columnname, cursor.getLong(i));
                        break;

                    case Cursor.FIELD_TYPE_FLOAT:
                        record.put(columnname, cursor.getDouble(i));
                        break;

                    case Cursor.FIELD_TYPE_NULL:
                    case Cursor.FIELD_TYPE_STRING:
                    default:
                        record.put(columnname, cursor.getString(i));
                        break;

                }   //end switch

            }   //end for

        } catch (Exception ex) {
            Log.e("REST", "AddDatasetToJSON: " + ex.getMessage());
        }

    }

    public static String DatasetToJSON(String sql) {

        try {

            JSONArray jArray = new JSONArray();
            Cursor cursor = MainActivity.db.rawQuery(sql, null);
            TotalCount = cursor.getCount();

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and "[]" is returned.
            cursor.moveToFirst();

            while ( cursor.isAfterLast() == false ) {

                JSONObject record = new JSONObject();

                AddDatasetToJSON(cursor, record);

                jArray.put(record);

                cursor.moveToNext();
            }

            cursor.close();

            return jArray.toString();

        } catch (Exception ex) {
            Log.e("REST", "DatasetToJSON: " + ex.getMessage());
            return "";
        }

    }

}
