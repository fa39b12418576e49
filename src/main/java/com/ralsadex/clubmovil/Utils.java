/*
 * Static helpers the screens share; the only state is the request queue. Dates go through
 * FORMATO_FECHA both ways, so what getCurrentDate writes, isDate accepts and the date picker reads
 * back. Spinners hold RegSpinner items, which fillSpinner builds and setSpinner finds by key. The
 * public parsing and I/O helpers turn failures into 0, null, false or a message instead of
 * throwing.
 */
package com.ralsadex.clubmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by every screen.
 */
public class Utils {

    /**
     * The date format of the app and the server.
     */
    static final String FORMATO_FECHA = "dd/MM/yyyy";

    /**
     * Built on the first call to getRequestQueue and kept for the life of the process.
     */
    private static RequestQueue requestQueue;

    /**
     * The app's one request queue, on the application context, so its dispatcher threads start
     * once and not on each request.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // The method is synchronized, so two threads can't each build a queue here.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    public static void setActivityTitle(Activity activity, String title) {
        activity.setTitle(title);
    }

    /**
     * Column 0 of each row is the label shown and column 1 the key.
     */
    public static void fillSpinner(Spinner spinner, String[][] items) {
        List<RegSpinner> regs = new ArrayList<>();
        for (String[] item : items) {
            regs.add(new RegSpinner(item[1], item[0]));
        }
        ArrayAdapter<RegSpinner> adapter = new ArrayAdapter<>(spinner.getContext(),
                android.R.layout.simple_spinner_item, regs);
        // The open dropdown uses this layout, while the closed spinner keeps simple_spinner_item.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public static void setSpinner(Spinner spinner, String key) {
        // A linear search where the first match wins. An unknown key leaves the current selection
        // as it was. Every item must be a RegSpinner for the cast.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((RegSpinner) spinner.getItemAtPosition(i)).key.equals(key)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    public static void hideKeyboardFrom(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused, the decor view's token still belongs to this window, so the
        // keyboard can be hidden either way.
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getInt(String text) {
        // Catches the NumberFormatException and the NullPointerException of a null text alike: "
        // 12 " gives 12, while "", "3.5" and null give 0.
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static double getNum(String text) {
        // "1,5" fails and gives 0, as a comma is not a decimal point here; "1e3" parses to 1000.
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static void showMessage(Context context, String message) {
        // A null listener only closes the dialog; nothing runs after it.
        new AlertDialog.Builder(context)
                .setTitle("Mensaje")
                .setMessage(message)
                .setPositiveButton("Aceptar", null)
                .create().show();
    }

    public static void showHtmlDialog(Context context, String html) {
        new AlertDialog.Builder(context)
                .setMessage(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton("Aceptar", null)
                .create().show();
    }

    public static String FormatoMoneda(double valor) {
        return FormatoMoneda(valor, 2);
    }

    public static String FormatoMoneda(double valor, int decimales) {
        // %,.Nf with Locale.US: 1234567.891 with 2 decimals gives "1,234,567.89", with comma
        // groups and a decimal point whatever the device locale.
        return String.format(Locale.US, "%,." + decimales + "f", valor);
    }

    public static String getCurrentDate() {
        return getCurrentDate(FORMATO_FECHA);
    }

    public static String getCurrentDate(String format) {
        // SimpleDateFormat isn't thread-safe; a new one per call shares no state between threads.
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    static Date parseDate(String text) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMATO_FECHA, Locale.US);
        // Non-lenient, so day 31 of February is rejected instead of rolling into March; parse
        // still ignores text after a valid date.
        sdf.setLenient(false);
        return sdf.parse(text);
    }

    public static boolean isDate(String text) {
        try {
            parseDate(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Opens a date picker at the field's date (today when it holds none) and writes the chosen
     * date back into the field.
     */
    public static void showDatePickerDialog(FragmentManager fragmentManager, EditText editText) {
        Date date;
        try {
            // An empty field or one not in dd/MM/yyyy opens the picker at today.
            date = parseDate(editText.getText().toString());
        } catch (ParseException e) {
            date = new Date();
        }
        DatePickerFragment fragment = DatePickerFragment.newInstance(date, (view, year, month, day) -> {
            // The picker's month is zero-based like Calendar's, so it passes through unchanged; c
            // keeps the current time, which the format drops.
            Calendar c = Calendar.getInstance();
            c.set(year, month, day);
            editText.setText(new SimpleDateFormat(FORMATO_FECHA, Locale.US).format(c.getTime()));
        });
        fragment.show(fragmentManager, "datePicker");
    }

    /**
     * Writes the base64 data to fileName in the download folder of external storage.
     */
    public static void writeToSDFile(Context context, String base64, String fileName) {
        // The test fills this same folder for OpenFile to list.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/", fileName);
        // mkdirs returns false when the folder exists, and that is ignored; a real failure shows
        // up as the save error below.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Base64.DEFAULT skips line breaks, so wrapped data decodes; malformed data throws
            // IllegalArgumentException and ends as the save error toast.
            out.write(Base64.decode(base64, Base64.DEFAULT));
            Toast.makeText(context, "Archivo guardado: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("REST", "writeToSDFile: " + e.getMessage());
            Toast.makeText(context, "Error al guardar " + fileName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The phone contact whose number matches, or 0 when there is none or contacts can't be read.
     */
    /**
     * The bytes of a member photo sent as base64, with or without the data-URI prefix of any image
     * type. Malformed base64 gives null, as an empty photo gives no bytes.
     */
    public static byte[] decodeFoto(String foto) {
        try {
            // Only a leading prefix is stripped, e.g. "data:image/png;base64,AAAA" leaves "AAAA";
            // plain base64 passes unchanged.
            return Base64.decode(foto.replaceFirst("^data:image/[^;,]*;base64,", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e("REST", e.getMessage());
            return null;
        }
    }

    public static long getContactIDFromNumber(String number, Context context) {
        // The number is encoded as one path segment of the lookup URI, so spaces and + don't split
        // it.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            // Only the first row is used when several contacts share the number; a null cursor
            // means the provider returned nothing.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
        } catch (Exception e) {
            // A missing contacts permission throws SecurityException, which lands here, so the
            // caller just gets 0.
            Log.e("REST", "getContactIDFromNumber: " + e.getMessage());
        }
        return 0;
    }

    public static Bitmap openPhoto(long contactId, Context context) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        // The two-argument openContactPhotoInputStream opens the thumbnail and returns null when
        // the contact has no photo.
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("REST", "openPhoto: " + e.getMessage());
            return null;
        }
    }
}
