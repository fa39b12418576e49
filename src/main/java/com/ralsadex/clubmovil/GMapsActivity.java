/*
 * Builds one free-text address from the selected member and asks the maps app to search for it. No
 * layout is set, so this screen only launches the map.
 */
package com.ralsadex.clubmovil;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hands the address of MainActivity.sel_cliente to the device's maps app (Google Maps) and closes.
 */
public class GMapsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cliente c = MainActivity.sel_cliente;
        String direccion = c.domicilio + ", " + c.localidad + ", " + c.descProvincia + ", " + c.descPais;
        // geo:0,0 with q= is a search by text, not by coordinates. Uri.encode escapes the spaces
        // and commas, so "Córdoba 1450, Rosario" keeps its parts.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(direccion)));
        mapIntent.setPackage("com.google.android.apps.maps");
        try {
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Google Maps no está instalado", Toast.LENGTH_LONG).show();
        }
        // Runs whether or not the map opened, so back returns to the screen that started this one.
        finish();
    }
}
