/*
 * Robolectric tests of the member screens: each test logs in, opens the member list and checks
 * what the screens show and which intents they start. The names and counts asserted are tied to
 * the fixture members: eight with overdue debt and twelve in all. The offline test builds its own
 * SQLite file in the download folder, so it also runs the file picker,
 * MainActivity.onActivityResult and RestOffline.
 */
package com.ralsadex.clubmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.YearMonth;

import okhttp3.mockwebserver.MockWebServer;

public class ClienteActivityTest extends ClubTestSupport {

    /**
     * Appends ";" after each name on the current page: no members give "" and two give "A;B;".
     */
    static String nombres(ClienteActivity act) {
        StringBuilder s = new StringBuilder();
        for (Cliente c : act.result)
            s.append(c.nombreCliente).append(";");
        return s.toString();
    }

    @Test
    public void buscaSociosConFiltrosPaginasTextoYQr() throws Exception {
        ClienteActivity act = abrirSocios(iniciarSupervisor());
        // Counted before the loads and compared at the end: repeated searches must reuse the one
        // queue of Utils.getRequestQueue and start no new Volley threads.
        long hilos = hilosDeVolley();
        // "Deuda Vencida" first: the members owing more than this month's installment
        assertEquals(8, act.result.size());
        assertEquals("Página: 1/1", texto(act, R.id.etReg));
        assertTrue(act.cboVendedor.isEnabled());

        // Twelve members at ten per page: page 1 holds 10 and page 2 the last two.
        cargar(act, () -> act.cboOpcion.setSelection(3)); // Todos
        assertEquals("Página: 1/2", texto(act, R.id.etReg));
        assertEquals(10, act.lvGrilla.getAdapter().getCount());
        cargar(act, () -> act.btnNext.performClick());
        assertEquals("Página: 2/2", texto(act, R.id.etReg));
        assertEquals("LÓPEZ, Gabriela;MARTÍNEZ, Julio;", nombres(act));
        // On the last page only Previous stays enabled.
        assertTrue(!act.btnNext.isEnabled() && act.btnPrevious.isEnabled());
        cargar(act, () -> act.btnPrevious.performClick());
        assertEquals("Página: 1/2", texto(act, R.id.etReg));
        cargar(act, () -> act.btnNext.performClick());

        // A filter changed while on page 2 goes back to page 1, as etReg shows.
        cargar(act, () -> act.cboTipoSocio.setSelection(3)); // Vitalicio, from page 2
        assertEquals("DÍAZ, Roberto;MARTÍNEZ, Julio;", nombres(act));
        assertEquals("Página: 1/1", texto(act, R.id.etReg));
        // Each filter goes back to index 0 before the next, so every check sees one filter alone.
        cargar(act, () -> act.cboTipoSocio.setSelection(0));
        cargar(act, () -> act.cboVendedor.setSelection(3)); // María Gómez
        assertEquals("ESPÓSITO, Ana;GARCÍA, Sofía;IBARRA, Lucía;", nombres(act));
        cargar(act, () -> act.cboVendedor.setSelection(0));

        // The search ignores case: "castro" finds CASTRO.
        act.edBuscar.setText("castro");
        cargar(act, () -> act.btnBuscar.performClick());
        assertEquals("CASTRO, Martina;", nombres(act));

        act.btnQR.performClick();
        Intent scan = shadowOf(act).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // A multi-field @-separated payload still finds exactly one member, and a bare code such
        // as "1011" is searched as it is.
        cargar(act, () -> shadowOf(act).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "00412@GARCIA@SOFIA@F@46789012@A@01/02/2005")));
        assertEquals("GARCÍA, Sofía;", nombres(act));
        cargar(act, () -> shadowOf(act).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1011")));
        assertEquals("LÓPEZ, Gabriela;", nombres(act));
        assertEquals(hilos, hilosDeVolley());

        // a reply without the paging headers still ends the load
        MockWebServer sinCabeceras = servidorQueResponde("[]");
        cargar(act, () -> act.btnBuscar.performClick());
        // The last dialog shown is closed again, so the empty reply doesn't leave the screen
        // blocked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Shut down so this server answers nothing after the test.
        sinCabeceras.shutdown();
    }

    @Test
    public void elMenuDelSocioAbreSuInfoSuMapaYSuCobro() throws Exception {
        // A fake WhatsApp package and the CALL_PHONE grant let the info screen use its call and
        // chat buttons.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        ClienteActivity act = abrirSocios(iniciarSupervisor());
        act.edBuscar.setText("1001");
        cargar(act, () -> act.btnBuscar.performClick());

        menuContextual(act.lvGrilla, 0, 2); // info
        ClienteInfoActivity info = buildStarted(act, ClienteInfoActivity.class);
        esperar(() -> info.pnDatos.getVisibility() == View.VISIBLE);
        assertEquals("ACOSTA, Laura", texto(info, R.id.it_nombre));
        // The expected text depends on today. Two months in one year give one line with both
        // months and the sum, e.g. months 4 and 5 give "<year> - Cuotas: 4 5 - $ 3,090.00". Across
        // a January they split into a November and a December line: 1,560.00 + 1,530.00 =
        // 3,090.00.
        YearMonth m2 = YearMonth.now().minusMonths(2), m1 = YearMonth.now().minusMonths(1);
        String periodos = m2.getYear() == m1.getYear()
                ? m2.getYear() + " - Cuotas: " + m2.getMonthValue() + " " + m1.getMonthValue() + " - $ 3,090.00\n"
                : m2.getYear() + " - Cuotas: 11 - $ 1,560.00\n" + m1.getYear() + " - Cuotas: 12 - $ 1,530.00\n";
        assertEquals(periodos, texto(info, R.id.it_periodos));
        assertEquals("3,090.00", texto(info, R.id.it_total_deuda));
        // The member's photo decodes into a bitmap.
        assertTrue(info.foto.getDrawable() instanceof BitmapDrawable);
        // The search row is hidden when the screen opens for a chosen member.
        assertEquals(View.GONE, info.btnBuscar.getVisibility());
        info.callPhone.performClick();
        // Call dials a tel: URI; the chat below uses smsto: with the WhatsApp package set.
        assertEquals("tel:3415551001", shadowOf(info).getNextStartedActivity().getData().toString());
        info.msgWS.performClick();
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals("smsto:3415551001", chat.getData() + "");
        assertEquals("com.whatsapp", chat.getPackage());

        // After clearing, the same screen looks up another member by code.
        info.btnClear.performClick();
        assertEquals(View.GONE, info.pnDatos.getVisibility());
        info.edBuscar.setText("1004");
        info.btnBuscar.performClick();
        esperar(() -> info.pnDatos.getVisibility() == View.VISIBLE);
        assertEquals("DÍAZ, Roberto", texto(info, R.id.it_nombre));
        assertEquals("", texto(info, R.id.it_periodos));
        // Member 1004 has no overdue periods and neither the call nor the chat button shows.
        assertTrue(info.callPhone.getVisibility() == View.GONE && info.msgWS.getVisibility() == View.GONE);
        info.btnClear.performClick();
        info.btnQR.performClick();
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "1002"));
        // A scanned bare code loads that member too.
        esperar(() -> texto(info, R.id.it_nombre).equals("BENÍTEZ, Carlos"));

        menuContextual(act.lvGrilla, 0, 1); // mapa
        GMapsActivity mapa = buildStarted(act, GMapsActivity.class);
        Intent maps = shadowOf(mapa).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The URI keeps the escapes of Uri.encode; the replaces undo %20, %2C and the UTF-8 bytes
        // of ó before comparing.
        assertEquals("geo:0,0?q=Córdoba 1450, Rosario, Santa Fe, Argentina", maps.getData().toString().replace("%20", " ")
                .replace("%2C", ",").replace("%C3%B3", "ó"));
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // GMapsActivity finishes right after it starts the maps intent.
        assertTrue(mapa.isFinishing());

        menuContextual(act.lvGrilla, 0, 0); // cobrar: the supervisor has two sales profiles
        ListView perfiles = ShadowDialog.getLatestDialog().findViewById(R.id.lvPerfil);
        // Picking the first profile of the dialog starts the collection for that profile.
        shadowOf(perfiles).performItemClick(0);
        esperar(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals("Cobranza de Cuotas", MainActivity.comprobante.perfilVenta.descPerfil);
        assertEquals(ComprobanteActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // The collection is tied to the member of row 0, code 1001.
        assertEquals("1001", MainActivity.comprobante.codigoCliente);
    }

    @Test
    public void unSocioSinDeudaNoSeCobra() throws Exception {
        // cobrador1 has one sales profile, so no dialog
        ClienteActivity act = abrirSocios(iniciarSesion("cobrador1", "cobra123", "TK-COB-2210"));
        // This user can't change the seller filter, unlike the supervisor.
        assertTrue(!act.cboVendedor.isEnabled());
        act.edBuscar.setText("1003");
        cargar(act, () -> act.cboOpcion.setSelection(3));
        menuContextual(act.lvGrilla, 0, 0);
        // Collecting for a member with no pending installments shows this message and starts no
        // screen.
        esperar(() -> "El socio no tiene cuotas pendientes".equals(ultimoMensaje()));
        assertEquals(null, shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void abreUnaBaseOffLineYBuscaSociosEnElla() throws Exception {
        String carpeta = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/";
        // The subfolder and a file without the clubmovil prefix check the picker's filter: folders
        // are listed, and only names that start with MainActivity.filename_prefix.
        new File(carpeta + "viejas").mkdirs();
        new File(carpeta + "otra.db").createNewFile();
        SQLiteDatabase base = SQLiteDatabase.openOrCreateDatabase(carpeta + "clubmovil_socios.db", null);
        // Its columns are the ones RestOffline copies into each JSON record; cuit is INTEGER, so
        // an 11-digit number must still come back as the text "27312223334".
        base.execSQL("CREATE TABLE clientes (codigo_cliente TEXT, nombre_cliente TEXT, cuit INTEGER, telefono1 TEXT,"
                + " telefono_movil TEXT, e_mail TEXT, domicilio TEXT, codigo_postal TEXT, localidad TEXT,"
                + " desc_provincia TEXT, desc_pais TEXT, desc_zona TEXT, foto TEXT, notas TEXT, observaciones TEXT, saldo REAL)");
        // Elena has a data-URI PNG photo for decodeFoto, and her saldo of 1234567.89 checks that a
        // REAL value survives the JSON copy.
        base.execSQL("INSERT INTO clientes (codigo_cliente, nombre_cliente, cuit, foto, saldo) VALUES"
                + " ('2001', 'RÍOS, Elena', 27312223334, 'data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwC"
                + "AAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=', 1234567.89),"
                + " ('2002', 'SOSA, Hugo', 22888999, '', 0), ('2003', 'RÍOS, Mario', 40111222, '', 0)");
        base.close();
        // Granted before OpenFile reads the folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);

        MainActivity main = iniciarSupervisor();
        OpenFile open = abrir(main, main.btnOffLine, OpenFile.class);
        // The folder comes first with a trailing slash, then the matching file; otra.db is left
        // out.
        assertEquals("[viejas/, clubmovil_socios.db]", open.listItems.toString());
        // Tapping the folder enters it, where nothing matches; back returns to the two entries.
        shadowOf(open.LvList).performItemClick(0);
        assertEquals("[]", open.listItems.toString());
        open.onBackPressed();
        assertEquals(2, open.LvList.getAdapter().getCount());
        // The details item shows a message naming the file.
        menuContextual(open.LvList, 1, 1); // details
        assertTrue(ultimoMensaje().contains("clubmovil_socios.db"));
        // Open returns RESULT_OK with the path. Handing that result to MainActivity runs
        // abrirOffLine, which sets OFF_LINE to 1.
        menuContextual(open.LvList, 1, 0); // open
        assertEquals(Activity.RESULT_OK, shadowOf(open).getResultCode());
        shadowOf(main).receiveResult(ultimoIntent, Activity.RESULT_OK, shadowOf(open).getResultIntent());
        assertEquals(1, MainActivity.OFF_LINE);

        ClienteActivity act = abrirSocios(main);
        // RestOffline orders by nombre_cliente, so both RÍOS come before SOSA.
        assertEquals("RÍOS, Elena;RÍOS, Mario;SOSA, Hugo;", nombres(act));
        assertEquals("27312223334", act.result.get(0).cuit);
        ImageView foto = act.lvGrilla.getAdapter().getView(0, null, act.lvGrilla).findViewById(R.id.it_foto);
        assertEquals(-1, shadowOf(foto.getDrawable()).getCreatedFromResId()); // the PNG, not the default icon
        // Every column comes back, including saldo, which Cliente has no field for.
        assertTrue(RestOffline.getClientes("Elena", act).contains("\"saldo\":1234567.89"));
        act.edBuscar.setText("Ríos");
        cargar(act, () -> act.btnBuscar.performClick());
        assertEquals("RÍOS, Elena;RÍOS, Mario;", nombres(act));
        // "22888" matches only part of SOSA's cuit, through the LIKE on cuit.
        act.edBuscar.setText("22888");
        cargar(act, () -> act.btnBuscar.performClick());
        assertEquals("SOSA, Hugo;", nombres(act));
    }
}
