/*
 * Tests the voucher query and commission settlement screens on vouchers posted straight to the
 * ClubServer with grabarComprobante, each paying a member's first pending installment in cash. The
 * voucher test filters by user, client text and date range, downloads a PDF and checks that an
 * open date picker closes when the screen is recreated. The settlement test checks the commission
 * of the profile's seller, an empty date range and an empty server reply.
 */
package com.ralsadex.clubmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockWebServer;

/** The voucher and settlement queries, on vouchers posted as the app posts them. */
public class ConsultaTest extends ClubTestSupport {

    /**
     * Reads from a row that the list's adapter builds afresh, so the row need not be on screen.
     */
    static String fila(android.widget.ListView lv, int posicion, int id) {
        return ((TextView) lv.getAdapter().getView(posicion, null, lv).findViewById(id)).getText().toString();
    }

    @Test
    public void consultaComprobantesConSuTotalYSuPdf() throws Exception {
        MainActivity main = iniciarSupervisor();
        grabarComprobante("1001", "supervisor", "super123", "TK-SUP-7731"); // 1500 + 60
        grabarComprobante("1002", "supervisor", "super123", "TK-SUP-7731"); // 1500 + 390
        grabarComprobante("1006", "cobrador1", "cobra123", "TK-COB-2210");

        ComprobanteConsultaActivity act = abrir(main, main.btnComprobantes, ComprobanteConsultaActivity.class);
        // The count of Volley threads after the screen opens is compared at the end to show that
        // the searches started no further request queues.
        long hilos = hilosDeVolley();
        assertEquals(Utils.getCurrentDate(), act.edFechaDesde.getText().toString());
        // The user filter starts at the logged-in user, so only the supervisor's two vouchers
        // show: 1560 plus 1890 gives the 3,450.00 total.
        assertEquals("supervisor", ((RegSpinner) act.cboUsuario.getSelectedItem()).key);
        act.btnBuscar.performClick();
        esperar(() -> act.result.size() == 2);
        assertEquals("Total: 3,450.00", texto(act, R.id.etReg));
        // The second row is voucher 0001-00000002, so rows follow the order of posting.
        assertEquals("Comprobante: FAC 0001-00000002", fila(act.lvGrilla, 1, R.id.et_numero));

        act.edBuscar.setText("benítez carlos"); // the server gets the whole text: no client is named so
        act.btnBuscar.performClick();
        esperar(() -> !act.mostrando_datos);
        assertEquals(0, act.result.size());
        // Only one client matches acosta, and its voucher is the first one, as the PDF's file name
        // shows.
        act.edBuscar.setText("acosta");
        act.btnBuscar.performClick();
        esperar(() -> act.result.size() == 1);
        assertEquals("Cliente: ACOSTA, Laura", fila(act.lvGrilla, 0, R.id.et_cliente));
        menuContextual(act.lvGrilla, 0, 0); // PDF
        File pdf = new File(Environment.getExternalStorageDirectory(), "download/FAC_0001-00000001.pdf");
        esperar(pdf::exists);
        // The file is read as ISO-8859-1 to check its header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF-1.4"));

        act.cboUsuario.setSelection(0); // <todos>
        act.edBuscar.setText("");
        act.btnBuscar.performClick();
        // With all users and no text, all three vouchers show, cobrador1's included.
        esperar(() -> act.result.size() == 3);

        act.edFechaDesde.performClick();
        idle();
        // The date field opens its DatePickerDialog inside a fragment tagged datePicker; months
        // count from 0, so 2020, 0, 1 writes 01/01/2020.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) act.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        picker.updateDate(2020, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("01/01/2020", act.edFechaDesde.getText().toString());
        act.edFechaHasta.setText("31/12/2020");
        act.btnBuscar.performClick();
        esperar(() -> !act.mostrando_datos);
        // No voucher falls in 2020, so the total and the grid are empty.
        assertEquals("Total: 0.00", texto(act, R.id.etReg));
        assertEquals(0, act.lvGrilla.getAdapter().getCount());
        assertEquals(hilos, hilosDeVolley());

        // a picker open when the screen is recreated can't write back, so it closes
        act.edFechaDesde.performClick();
        idle();
        // ultimoControlador is this screen's controller, set by abrir, so recreate rebuilds it
        // while the picker is open.
        ComprobanteConsultaActivity otra = (ComprobanteConsultaActivity) ultimoControlador.recreate().get();
        idle();
        assertEquals(null, otra.getSupportFragmentManager().findFragmentByTag("datePicker"));
    }

    @Test
    public void liquidaLaComisionDelVendedorDelPerfil() throws Exception {
        MainActivity main = iniciarSupervisor();
        // Two supervisor vouchers and one of cobrador1, and only the two of the profile's seller
        // are settled.
        grabarComprobante("1001", "supervisor", "super123", "TK-SUP-7731");
        grabarComprobante("1011", "supervisor", "super123", "TK-SUP-7731");
        grabarComprobante("1006", "cobrador1", "cobra123", "TK-COB-2210");

        LiquidacionConsultaActivity act = abrir(main, main.btnLiquidaciones, LiquidacionConsultaActivity.class);
        act.btnBuscar.performClick();
        esperar(() -> act.result.size() == 2);
        // seller 1 earns 3% of 1560 and of 1560
        assertEquals("Total Comisión: 93.60", texto(act, R.id.etTotal));
        // Each row shows its commission unformatted: 3% of 1560 is 46.8.
        assertEquals("Comisión: 46.8", fila(act.lvGrilla, 0, R.id.et_comision));
        assertEquals("Vendedor: Supervisor General", fila(act.lvGrilla, 0, R.id.et_vendedor));

        // A January 2020 range matches no voucher.
        act.edFechaDesde.setText("01/01/2020");
        act.edFechaHasta.setText("31/01/2020");
        act.btnBuscar.performClick();
        esperar(() -> !act.mostrando_datos);
        assertEquals("Total Comisión: 0.00", texto(act, R.id.etTotal));
        assertEquals(0, act.lvGrilla.getAdapter().getCount());

        MockWebServer vacio = servidorQueResponde(""); // an empty body shows no settlements
        act.btnBuscar.performClick();
        // Waiting on the request count makes sure the empty reply, not an earlier answer, is what
        // cleared mostrando_datos.
        esperar(() -> vacio.getRequestCount() == 1 && !act.mostrando_datos);
        assertEquals("Total Comisión: 0.00", texto(act, R.id.etTotal));
        vacio.shutdown();
    }
}
