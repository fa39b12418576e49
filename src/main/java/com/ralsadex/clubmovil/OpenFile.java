/*
 * Lets the user browse folders under the download directory of external storage and pick a file
 * whose name starts with MainActivity.filename_prefix. setCurrentPath lists currentPath, with
 * folders first marked by a trailing "/" and matching files after them, and then rebinds the list.
 * Tapping a folder moves into it, and Back climbs toward the download root. A long press on a file
 * opens a context menu whose first entry returns the file to the caller and whose second shows its
 * details. Read permission is requested when missing, and the listing is rebuilt once it is
 * granted.
 */
package com.ralsadex.clubmovil;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class OpenFile extends AppCompatActivity implements AdapterView.OnItemClickListener {

    final static String TAG = "OpenFile";

    ListView LvList;
    ArrayList<String> listItems = new ArrayList<String>();
    OpenFileCustomAdapter adapter;
    /**
     * Always ends with "/", so folder and file names can be appended to it directly.
     */
    String currentPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_file);

        LvList = (ListView) findViewById(R.id.LvList);
        LvList.setOnItemClickListener(this);
        registerForContextMenu(LvList);

        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/";
        setCurrentPath();
    }

    void setCurrentPath() {

        ArrayList<String> folders = new ArrayList<String>();
        ArrayList<String> fileNames = new ArrayList<String>();

        String[] PERMISSIONS_READ = {
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        // Without the permission, the request is sent and the list below is bound empty;
        // onRequestPermissionsResult calls this method again for request code 101.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Request READ Permissions");
            requestPermissions(PERMISSIONS_READ, 101);
        }
        else {
            Log.e(TAG, "Permissions READ_EXTERNAL_STORAGE OK");
            Log.e(TAG, "Path: "+currentPath);

            File[] files = new File(currentPath).listFiles();

            if (files != null) {

                for (int i = 0; i < files.length; i++) {

                    if (files[i].isDirectory()) {
                        folders.add(files[i].getName());
                    } else if (files[i].isFile()) {
                        String filename = files[i].getName();
                        // Files whose names do not start with the prefix are left out; folders are
                        // listed whatever their name.
                        if (filename.startsWith(MainActivity.filename_prefix))
                            fileNames.add(filename);
                    }
                }   //end for
            }   //end if
        }

        Collections.sort(folders, new Comparator<String>() {
            public int compare(String object1, String object2) {
                return object1.compareToIgnoreCase(object2);
            }
        });

        Collections.sort(fileNames, new Comparator<String>() {
            public int compare(String object1, String object2) {
                return object1.compareToIgnoreCase(object2);
            }
        });

        // listItems is the list the adapter reads, so it is cleared and refilled in place: folders
        // first, each marked with "/", then files, each group in case-insensitive order.
        listItems.clear();

        for (int i = 0; i < folders.size(); i++) {
            listItems.add(folders.get(i)+"/");
        }

        for (int j = 0; j < fileNames.size(); j++) {
            listItems.add(fileNames.get(j));
        }

        adapter = new OpenFileCustomAdapter(OpenFile.this, listItems);
        adapter.notifyDataSetChanged();

        LvList.setAdapter(adapter);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String value = (String) parent.getItemAtPosition(position);

        // Only folder entries react to a tap. For "reports/", currentPath becomes
        // ".../download/reports/" and the listing is rebuilt; files are opened through the context
        // menu.
        if (value.endsWith("/")) {

            currentPath += value;
            setCurrentPath();
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (v.getId() == R.id.LvList) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            if (info.position >= 0) {

                String value = (String) LvList.getItemAtPosition(info.position);

                // Folders get no menu items. Files get one item per entry of
                // R.array.menu_open_file, each using its array index as item id, which
                // onContextItemSelected switches on.
                if (!value.endsWith("/")) {

                    menu.setHeaderTitle("Archivo: " + value);

                    String[] menuItems = getResources().getStringArray(R.array.menu_open_file);

                    for (int i = 0; i < menuItems.length; i++) {
                        menu.add(Menu.NONE, i, i, menuItems[i]);
                    }
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int menuItemIndex = item.getItemId();

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String value = (String) LvList.getItemAtPosition(info.position);

        switch (menuItemIndex) {

            // Index 1 shows the file's name, folder and last modified time in a dialog.
            case 1:

                if (!value.endsWith("/")) {

                    File file = new File(currentPath + value);
                    Date lastModDate = new Date(file.lastModified());
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                    Utils.showHtmlDialog(this, "<b>Archivo: " + value + "</b>" +
                            "<br>Ruta: " + currentPath +
                            "<br>Fecha: " + sdf.format(lastModDate));
                }

                break;

            //Open
            case 0:

                if (!value.endsWith("/")) {

                    // The caller receives the full path under "fileName" and the bare name under
                    // "shortFileName", with RESULT_OK.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("fileName", currentPath + value);
                    returnIntent.putExtra("shortFileName", value);
                    setResult(RESULT_OK, returnIntent);

                    finish();
                }
                break;

        } //end switch

        return true;
    }


    @Override
    public void onBackPressed() {

        // Below the download root, Back moves up one level instead of closing. From
        // ".../download/reports/", File drops the trailing slash and getParent gives
        // ".../download"; adding "/" rebuilds the root string, so the next Back closes the screen.
        if (!currentPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/")) {

            File currentFile = new File(currentPath);

            currentPath = currentFile.getParent() + "/";
            setCurrentPath();
            return;

        }

        super.onBackPressed();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 101) {
            Log.e(TAG, "Permissions PERMISSIONS_READ OK");
            setCurrentPath();
        }
    }


}
