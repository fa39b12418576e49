/*
 * Drives the collection screen end to end. Each test logs in, opens a member's overdue
 * installments through abrirCobro, ticks installments in the grid, adds payment values through the
 * value dialog and saves from the menu, then checks what the ClubServer recorded. The static
 * helpers wrap the widget steps the tests repeat: ticking a row, opening the value dialog with an
 * account chosen, filling and confirming it, reading a value row and swiping. The tests cover cash
 * with a cheque, the card dialog's rules and a refused save, a Mercado Pago QR payment with its
 * refund, and a required signature.
 */
package com.ralsadex.clubmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class ComprobanteActivityTest extends ClubTestSupport {

    /**
     * Clicks the check box of a row view that the grid's adapter builds afresh, not a child on
     * screen, so the row need not be laid out; the totals asserted later depend on this click
     * reaching the activity.
     */
    static void marcarCuota(ComprobanteActivity comp, int posicion) {
        comp.lvGrilla.getAdapter().getView(posicion, null, comp.lvGrilla).findViewById(R.id.checkBox1).performClick();
    }

    /** Opens the value dialog with the account at position cuenta chosen. */
    static AlertDialog dialogoValor(ComprobanteActivity comp, int cuenta) {
        // The click creates the value dialog, and the latest alert dialog is taken to be it, so no
        // other dialog may open in between.
        comp.btnAddValor.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.cboCuenta)).setSelection(cuenta);
        // The spinner's selection reaches its listener only when the looper runs, and that
        // listener switches the bank and coupon panels, so callers can assert on those panels only
        // after this idle.
        idle();
        return d;
    }

    static void escribir(AlertDialog d, int id, String texto) {
        ((EditText) d.findViewById(id)).setText(texto);
    }

    static void hecho(AlertDialog d) {
        // Presses the positive button; when the dialog rejects its input it stays showing, which
        // the tests check with isShowing.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String fila(ComprobanteActivity comp, int posicion, int id) {
        // Like marcarCuota, reads from a row that the values list's adapter builds afresh.
        return ((TextView) comp.lista_valores.getAdapter().getView(posicion, null, comp.lista_valores).findViewById(id)).getText().toString();
    }

    static void deslizar(View v, float desde, float hasta) {
        // Sends a horizontal drag at height 100: a down, five evenly spaced moves 10 ms apart,
        // then an up at 60 ms. For 300 to 20 the moves land at 244, 188, 132, 76 and 20.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, desde, 100, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, desde + (hasta - desde) * i / 5, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, hasta, 100, 0));
        idle();
    }

    @Test
    public void cobraCuotasConEfectivoYChequeYGuardaElComprobante() throws Exception {
        // Member 1002, opened by the supervisor, who picks the first entry of the profile dialog;
        // its grid starts with 14 installments.
        ComprobanteActivity comp = abrirCobro(iniciarSupervisor(), "1002", true);
        assertEquals(14, comp.lvGrilla.getAdapter().getCount());
        // the grid's rows have no menu, and only the tabs and the menu move the pages
        assertFalse(comp.lvGrilla.showContextMenuForChild(comp.lvGrilla.getChildAt(0)));
        ViewPager pager = comp.findViewById(R.id.pager);
        // A left swipe must leave the pager on its first page.
        deslizar(pager, 300, 20);
        assertEquals(0, pager.getCurrentItem());
        // The key of the second period is read before it is selected, so the wait can count that
        // period's pending installments from the server's own data.
        String periodo = ((RegSpinner) comp.cboPeriodo.getItemAtPosition(1)).key;
        comp.cboPeriodo.setSelection(1);
        esperar(() -> comp.lvGrilla.getAdapter().getCount() == club.cuotasPendientes("1002").stream()
                .filter(c -> c.get("periodo").getAsString().equals(periodo)).count());
        comp.cboPeriodo.setSelection(0);
        // Back on the first period, clicking the overdue option changes the filter so that 13 rows
        // remain.
        comp.opCuotaVencida.performClick();
        esperar(() -> comp.lvGrilla.getAdapter().getCount() == 13);
        calmar(); // the spinner and the check box each loaded the list
        // For the supervisor the first legend is editable and prefilled; for cobrador1 it is
        // disabled.
        assertTrue(comp.l1.isEnabled());
        assertEquals("Gracias por su pago", comp.l1.getText().toString());
        assertEquals("Observación", comp.l2.getHint().toString());

        marcarCuota(comp, 0);
        marcarCuota(comp, 1);
        assertEquals("Total: 3,750.00", texto(comp, R.id.etTotal)); // 1500 + 390 and 1500 + 360 of interest

        // The cash account is at position 0 and hides the bank panel; 1000 is typed over the
        // proposed amount.
        AlertDialog efectivo = dialogoValor(comp, 0);
        assertEquals(View.GONE, efectivo.findViewById(R.id.pnBanco).getVisibility());
        escribir(efectivo, R.id.edImporte, "1000");
        hecho(efectivo);
        AlertDialog cheque = dialogoValor(comp, 1);
        assertEquals(View.VISIBLE, cheque.findViewById(R.id.pnBanco).getVisibility());
        // The cheque dialog proposes what is still unpaid: 3750 minus 1000 in cash leaves 2750,
        // written as a double.
        assertEquals("2750.0", ((EditText) cheque.findViewById(R.id.edImporte)).getText().toString());
        escribir(cheque, R.id.edCodigoBanco, "285");
        escribir(cheque, R.id.edBanco, "Banco Macro");
        escribir(cheque, R.id.edNumeroCheque, "40012345");
        escribir(cheque, R.id.edVencimiento, "31/01/2027");
        hecho(cheque);
        // Once the cheque fields are accepted, the dialog closes and the values add up to the
        // total.
        assertFalse(cheque.isShowing());
        assertEquals("Valores: 3,750.00", texto(comp, R.id.etValores));
        assertEquals("285-Banco Macro", fila(comp, 1, R.id.it_banco));
        assertEquals("Nº Cheque: 40012345 - Vencimiento: 31/01/2027", fila(comp, 1, R.id.it_cheque));

        // Saving finishes the activity once the server has stored the voucher, and its number,
        // total, legend and cheque number are then read back from what the server recorded.
        shadowOf(comp).clickMenuItem(R.id.action_save);
        esperar(comp::isFinishing);
        JsonObject guardado = club.comprobantes().get(0);
        assertEquals("0001-00000001", guardado.get("numero_comprobante").getAsString());
        assertEquals(3750, guardado.get("total").getAsDouble(), 0.001);
        assertEquals("Gracias por su pago", guardado.get("leyenda_1").getAsString());
        JsonObject valorCheque = guardado.getAsJsonArray("cuentas_fondo").get(1).getAsJsonObject();
        assertEquals("40012345", valorCheque.getAsJsonArray("datos_cheque").get(0).getAsJsonObject().get("numero_cheque").getAsString());
        // The two paid installments are no longer pending on the server, leaving 12.
        assertEquals(12, club.cuotasPendientes("1002").size());
        // The receipt PDF is written to the download folder of external storage and named after
        // the voucher's type and number; ISO-8859-1 maps each byte to one char for the text
        // checks.
        byte[] pdf = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "download/FAC_0001-00000001.pdf").toPath());
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF") && new String(pdf, "ISO-8859-1").contains("BEN"));
    }

    @Test
    public void reglasDeLosValoresYErroresAlGrabar() throws Exception {
        // Member 1005; saving before any installment is ticked is refused with a message.
        ComprobanteActivity comp = abrirCobro(iniciarSupervisor(), "1005", true);
        shadowOf(comp).clickMenuItem(R.id.action_save);
        assertEquals("No hay cuotas seleccionadas", ultimoMensaje());

        marcarCuota(comp, 0);
        // The card account is at position 2 and shows the coupon panel. The dialog stays open
        // through four rejected tries and closes only on the fifth, with lote 0012, cupón 77, 3
        // cuotas and 500, and comp.valores stays empty until then.
        AlertDialog tarjeta = dialogoValor(comp, 2);
        assertEquals(View.VISIBLE, tarjeta.findViewById(R.id.pnCupon).getVisibility());
        escribir(tarjeta, R.id.edLote, "12");
        escribir(tarjeta, R.id.edCupon, "77");
        hecho(tarjeta);
        assertTrue(tarjeta.isShowing());
        escribir(tarjeta, R.id.edLote, "0012");
        escribir(tarjeta, R.id.edCupon, "0");
        hecho(tarjeta);
        assertTrue(tarjeta.isShowing());
        escribir(tarjeta, R.id.edCupon, "77");
        escribir(tarjeta, R.id.edCuotas, "0");
        hecho(tarjeta);
        assertTrue(tarjeta.isShowing());
        escribir(tarjeta, R.id.edImporte, "0");
        escribir(tarjeta, R.id.edCuotas, "3");
        hecho(tarjeta);
        assertTrue(tarjeta.isShowing() && comp.valores.isEmpty());
        escribir(tarjeta, R.id.edImporte, "500");
        hecho(tarjeta);
        assertEquals(1, comp.valores.size());
        assertEquals("Nº Cupon: 77", fila(comp, 0, R.id.it_cupon));

        AlertDialog efectivo = dialogoValor(comp, 0);
        // Confirming the cash dialog untouched still adds a value.
        hecho(efectivo);
        assertEquals(2, comp.valores.size());
        comp.btnDelValor.performClick(); // the value just added is the selected one
        assertEquals(1, comp.valores.size());
        // Only the card value, of type T, is left.
        assertEquals("T", comp.valores.get(0).tipoCuenta);

        // another collector takes the same installment first
        grabarComprobante("1005", "cobrador1", "cobra123", "TK-COB-2210");
        shadowOf(comp).clickMenuItem(R.id.action_save);
        // The wait is on grabando_datos rather than isFinishing, because a refused save leaves the
        // activity open.
        esperar(() -> !comp.grabando_datos);
        assertTrue(ultimoMensaje().endsWith("no está pendiente"));
        assertFalse(comp.isFinishing());
        // The server keeps only the voucher posted directly, so the refused save stored nothing.
        assertEquals(1, club.comprobantes().size());
    }

    @Test
    public void mercadoPagoQrCobraPorElAvisoDelServidorYReembolsaAlBorrar() throws Exception {
        ComprobanteActivity comp = abrirCobro(iniciarSupervisor(), "1001", true);
        marcarCuota(comp, 0);
        // Position 3 is the Mercado Pago QR account; confirming its dialog opens a second dialog,
        // and its btnAceptar is present once that dialog has loaded.
        hecho(dialogoValor(comp, 3));
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnAceptar) != null);
        AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sede Central", ((TextView) qr.findViewById(R.id.etSucursalMP)).getText().toString());
        assertEquals("Caja Cobranzas", ((TextView) qr.findViewById(R.id.etCajaMP)).getText().toString());
        // The first installment of member 1001 is 1500 plus 60 of interest.
        assertEquals("1,560.00", ((TextView) qr.findViewById(R.id.etImporteMP)).getText().toString());
        View consultar = qr.findViewById(R.id.btnConsultar);
        ImageView imagen = qr.findViewById(R.id.imgQR);
        esperar(() -> imagen.getDrawable() != null); // the POS's QR, downloaded from the server

        // Accepting creates order ORD-1 for that amount on the server and shows the query button.
        qr.findViewById(R.id.btnAceptar).performClick();
        esperar(() -> consultar.getVisibility() == View.VISIBLE);
        assertEquals(1560, club.orden("ORD-1").get("total_amount").getAsDouble(), 0.001);
        consultar.performClick();
        // Querying before payment: the sleep lets the answer arrive, and the button must stay
        // visible.
        Thread.sleep(300);
        idle();
        assertEquals(View.VISIBLE, consultar.getVisibility());

        // Once the server marks the order paid, the app notices with no further click, hides the
        // query button, shows the accepted image and stores the order id on the value.
        club.pagar("ORD-1");
        esperar(() -> consultar.getVisibility() == View.GONE);
        assertEquals(R.mipmap.pago_aceptado, shadowOf(imagen.getDrawable()).getCreatedFromResId());
        assertEquals("ORD-1", comp.valores.get(0).idMercadoPagoQR);

        // A value with a Mercado Pago order asks for confirmation before it is deleted; accepting
        // refunds the order, which the server marks reverted, and the value is removed.
        comp.btnDelValor.performClick();
        AlertDialog devolver = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tiene Mercado Pago asociado.\n¿Devuelve Valor?", shadowOf(devolver).getMessage().toString());
        devolver.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(comp.valores::isEmpty);
        assertEquals("reverted", club.orden("ORD-1").get("order_status").getAsString());
    }

    @Test
    public void conFirmaExigidaPideLaFirmaAntesDeGrabar() throws Exception {
        // Logged in as cobrador1, with no profile to pick; this user's first legend is disabled.
        ComprobanteActivity comp = abrirCobro(iniciarSesion("cobrador1", "cobra123", "TK-COB-2210"), "1006", false);
        assertFalse(comp.l1.isEnabled());
        marcarCuota(comp, 0);
        hecho(dialogoValor(comp, 0));

        shadowOf(comp).clickMenuItem(R.id.action_save);
        // The signature dialog opens on save; cancelling it shows an error and stores no voucher.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel).performClick();
        idle();
        assertEquals("Firma Incorrecta.\nDebe ingresar su firma", ultimoMensaje());
        assertTrue(club.comprobantes().isEmpty());

        shadowOf(comp).clickMenuItem(R.id.action_save);
        idle();
        AlertDialog firma = ShadowAlertDialog.getLatestAlertDialog();
        View dv = firma.findViewById(R.id.dv);
        // A short stroke drawn on the signature view, with every event at the same time, is enough
        // for accept to go through.
        long t = SystemClock.uptimeMillis();
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 40, 0));
        firma.findViewById(R.id.accept).performClick();
        esperar(comp::isFinishing);
        assertFalse(club.comprobantes().get(0).get("firma").getAsString().isEmpty());
        // The stored voucher carries a signature and cobrador1's seller code, 2.
        assertEquals("2", club.comprobantes().get(0).get("codigo_vendedor").getAsString());
    }
}
