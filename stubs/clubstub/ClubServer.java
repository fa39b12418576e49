/*
 * Serves the app's HTTP calls and its notice socket from one synchronized dispatch(), which routes
 * on the path. /notifica and the QR images need no credentials. Any other path needs a Basic user
 * and password plus a Token header that match one user in the data, and most paths also need the
 * data's nombre_base. Handler failures come back as an errores list: 403 for a bad cipher_text,
 * 404 for anything not found, and 400 for other runtime errors. Installments are built once in the
 * constructor from each member's meses and fee, and cobro marks the chosen ones paid and stores
 * the voucher. nuevaOrden stores an order that pagar later closes, sending its notice through the
 * socket that /notifica registered for the order's user.
 */
package clubstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in of the club's REST server, for tests and tries: one server on 127.0.0.1 that serves
 * the requests the app's screens make (the paths in dispatch()) and the /notifica web socket from
 * the data of club-data.json, and keeps in memory what the app sends (vouchers, paid installments,
 * Mercado Pago orders). Its Mercado Pago part is a plain stand-in of that payment service: an order
 * stays unpaid until this stand-in's own pagar() pays it.
 * Started by itself: mvn -B -q test-compile exec:java [-Dexec.args=PORT]
 */
public class ClubServer extends Dispatcher {

    static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    final MockWebServer server = new MockWebServer();
    final JsonObject data;
    final List<JsonObject> cuotas = new ArrayList<>();
    final List<JsonObject> comprobantes = new ArrayList<>();
    final Map<String, JsonObject> ordenes = new LinkedHashMap<>();
    final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    int notificaciones = 0;

    public ClubServer() {
        data = JsonParser.parseReader(new InputStreamReader(
                ClubServer.class.getResourceAsStream("club-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // Each member owes "meses" monthly installments up to this month's; all but this month's
        // are overdue, with 2% interest a month late.
        YearMonth hoy = YearMonth.now();
        for (JsonObject socio : lista(data, "socios")) {
            int meses = socio.get("meses").getAsInt();
            for (int i = meses - 1; i >= 0; i--) {
                YearMonth mes = hoy.minusMonths(i);
                double importe = socio.get("cuota").getAsDouble();
                JsonObject c = new JsonObject();
                c.addProperty("codigo_cliente", socio.get("codigo_cliente").getAsString());
                c.addProperty("periodo", String.valueOf(mes.getYear()));
                c.addProperty("cuota", mes.getMonthValue());
                c.addProperty("tipo_cuota", socio.get("id_tipo_socio").getAsInt());
                c.addProperty("desc_tipo_cuota", "Cuota Social");
                c.addProperty("importe", importe);
                c.addProperty("interes", Math.round(importe * 0.02 * i * 100) / 100.0);
                c.addProperty("mora", 0);
                c.addProperty("fecha_emision", mes.atDay(1).format(FECHA));
                c.addProperty("fecha_vencimiento", mes.atEndOfMonth().format(FECHA));
                c.addProperty("fecha_pago", "");
                c.addProperty("estado", "PEN");
                c.addProperty("renglon", cuotas.size() + 1);
                cuotas.add(c);
            }
        }
    }

    /** Starts on 127.0.0.1 (port 0: a free one) and gives the URL for MainActivity.param.URL. */
    public String start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void detener() throws IOException {
        server.shutdown();
    }

    public static void main(String[] args) throws IOException {
        ClubServer club = new ClubServer();
        System.out.println("Club server stand-in at " + club.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        for (JsonObject u : lista(club.data, "usuarios"))
            System.out.println("  user " + u.get("usuario").getAsString() + "  password " + u.get("password").getAsString()
                    + "  token " + u.get("token").getAsString());
    }

    // ------------------------------------------------------------------ this stand-in's own calls

    /** The payer pays the order: it is closed and paid, and its user's socket gets the notice. */
    public synchronized void pagar(String idOrden) {
        JsonObject orden = ordenes.get(idOrden);
        orden.addProperty("status", "closed");
        orden.addProperty("order_status", "paid");
        orden.addProperty("paid_amount", orden.get("total_amount").getAsDouble());
        JsonObject pago = new JsonObject();
        pago.addProperty("id", "PAY-" + idOrden);
        pago.addProperty("status", "approved");
        pago.addProperty("total_paid_amount", orden.get("total_amount").getAsDouble());
        orden.getAsJsonArray("payments").add(pago);
        WebSocket ws = sockets.get(orden.get("usuario").getAsString());
        if (ws != null) {
            JsonObject notifica = new JsonObject();
            notifica.addProperty("id", ++notificaciones);
            notifica.addProperty("usuario", orden.get("usuario").getAsString());
            notifica.addProperty("sistema", "Club");
            notifica.addProperty("mensaje", idOrden);
            notifica.addProperty("tipo", 6000);
            ws.send(notifica.toString());
        }
    }

    public synchronized List<JsonObject> comprobantes() {
        return new ArrayList<>(comprobantes);
    }

    public synchronized JsonObject orden(String id) {
        return ordenes.get(id);
    }

    public synchronized List<JsonObject> cuotasPendientes(String codigoCliente) {
        return filtrar(cuotas, c -> codigoCliente.equals(str(c, "codigo_cliente")) && str(c, "estado").equals("PEN"));
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl u = request.getRequestUrl();
        String path = u.encodedPath();
        try {
            if (path.equals("/notifica"))
                return notifica(u.queryParameter("usuario"));
            if (path.startsWith("/mercadopago/qr/"))
                return qrPng(path);
            JsonObject usuario = usuario(request);
            if (usuario == null)
                return error(401, "Usuario, clave o token incorrectos");
            if (path.equals("/estado_servidor"))
                return json("{\"resultado\":\"ESTADO_SERVIDOR_OK\"}");
            if (path.equals("/club/perfil"))
                return json(perfil(usuario));
            if (!data.get("nombre_base").getAsString().equals(u.queryParameter("nombre_base")))
                throw new NoSuchElementException("Base de datos inexistente: " + u.queryParameter("nombre_base"));
            boolean post = request.getMethod().equals("POST");
            String body = request.getBody().readUtf8();
            String[] partes = path.split("/");
            if (path.equals("/vendedores"))
                return json(vendedores());
            if (path.equals("/club/tipo_socio"))
                return json(data.get("tipos_socio"));
            if (path.equals("/club/clientes"))
                return clientes(u);
            if (path.equals("/club/cliente"))
                return json(cliente(u.queryParameter("codigo_cliente")));
            if (path.equals("/club/cuotas"))
                return json(cuotas(u));
            if (path.equals("/club/cobro_cuotas") && post)
                return json(cobro(u, JsonParser.parseString(body).getAsJsonObject(), usuario));
            if (path.equals("/club/consulta_comprobantes"))
                return json(consulta(u));
            if (path.equals("/club/pdf_comprobante"))
                return json(pdfComprobante(u));
            if (path.equals("/club/liquidacion"))
                return json(liquidacion(u));
            if (path.startsWith("/club/mercadopago/stores/"))
                return json(store(partes[4]));
            if (path.startsWith("/club/mercadopago/pos/"))
                return json(pos(partes[4]));
            if (path.equals("/club/mercadopago/qr") && post)
                return json(nuevaOrden(u, JsonParser.parseString(body).getAsJsonObject()));
            if (path.startsWith("/club/mercadopago/preference/") && partes.length == 5)
                return json(buscar(ordenes.get(partes[4]), "Orden inexistente: " + partes[4]));
            if (path.startsWith("/club/mercadopago/preference/") && path.endsWith("/refunds") && post)
                return json(reembolso(u, partes[4]));
            return error(404, "Recurso inexistente: " + path);
        } catch (SecurityException e) {
            return error(403, e.getMessage());
        } catch (NoSuchElementException e) {
            return error(404, e.getMessage());
        } catch (RuntimeException e) {
            return error(400, String.valueOf(e.getMessage()));
        }
    }

    JsonObject usuario(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        String[] par = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (JsonObject u : lista(data, "usuarios"))
            if (par.length == 2 && str(u, "usuario").equals(par[0]) && str(u, "password").equals(par[1])
                    && str(u, "token").equals(request.getHeader("Token")))
                return u;
        return null;
    }

    /** cipher_text must be the id enciphered as MainActivity.getToken does, under today's key. */
    static void verificarToken(HttpUrl u) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(
                    LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")).getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            String id = new String(cipher.doFinal(Base64.getUrlDecoder().decode(u.queryParameter("cipher_text"))),
                    StandardCharsets.UTF_8);
            if (id.equals(u.queryParameter("id")))
                return;
        } catch (Exception e) {
            // falls through to the refusal
        }
        throw new SecurityException("Token de seguridad inválido");
    }

    JsonObject perfil(JsonObject usuario) {
        JsonObject p = usuario.getAsJsonObject("perfil").deepCopy();
        p.add("nombre_base", data.get("nombre_base"));
        p.add("nombre_empresa", data.get("nombre_empresa"));
        p.add("mp_sucursal", data.getAsJsonObject("mercadopago").get("sucursal"));
        p.add("mp_caja", data.getAsJsonObject("mercadopago").get("caja"));
        JsonArray usuarios = new JsonArray();
        for (JsonObject u : lista(data, "usuarios")) {
            JsonObject item = new JsonObject();
            item.add("nombre_usuario", u.get("nombre"));
            item.add("codigo_usuario", u.get("usuario"));
            usuarios.add(item);
        }
        p.add("usuarios", usuarios);
        JsonArray perfiles = new JsonArray();
        for (JsonElement codigo : usuario.getAsJsonArray("perfiles_ventas"))
            for (JsonObject pv : lista(data, "perfiles_ventas"))
                if (pv.get("codigo_perfil_venta").equals(codigo))
                    perfiles.add(pv);
        p.add("perfiles_ventas", perfiles);
        return p;
    }

    JsonArray vendedores() {
        JsonArray out = new JsonArray();
        for (JsonObject v : lista(data, "vendedores")) {
            JsonObject item = v.deepCopy();
            item.remove("comision");
            out.add(item);
        }
        return out;
    }

    // ------------------------------------------------------------------ members and installments

    MockResponse clientes(HttpUrl u) {
        int opcion = Integer.parseInt(u.queryParameter("opcion_deuda"));
        String tipo = u.queryParameter("id_tipo_socio");
        String vendedor = u.queryParameter("cod_vendedor");
        String q = u.queryParameter("q");
        String qrDoc = u.queryParameter("qr_doc");
        List<JsonObject> socios = filtrar(lista(data, "socios"), s -> {
            List<JsonObject> pendientes = cuotasPendientes(str(s, "codigo_cliente"));
            boolean deuda = opcion == 0
                    || (opcion == 1 && !pendientes.isEmpty())
                    || (opcion == 2 && pendientes.stream().anyMatch(c -> YearMonth.from(fecha(str(c, "fecha_vencimiento"))).equals(YearMonth.now())))
                    || (opcion == 3 && pendientes.stream().anyMatch(ClubServer::vencida));
            return deuda
                    && (tipo == null || tipo.equals("0") || tipo.equals(str(s, "id_tipo_socio")))
                    && (vendedor == null || vendedor.isEmpty() || vendedor.equals(str(s, "cod_vendedor")))
                    && (q == null || contiene(s, q, "nombre_cliente", "codigo_cliente", "cuit"))
                    && (qrDoc == null || Arrays.asList(qrDoc.split("@")).contains(str(s, "cuit")));
        });
        socios.sort(Comparator.comparing(s -> str(s, "nombre_cliente")));
        int perPage = Integer.parseInt(u.queryParameter("per_page"));
        int page = Integer.parseInt(u.queryParameter("page"));
        JsonArray pagina = new JsonArray();
        socios.stream().skip((long) (page - 1) * perPage).limit(perPage).forEach(pagina::add);
        return json(pagina).addHeader("Total-Count", socios.size()).addHeader("Per-Page", perPage);
    }

    JsonObject cliente(String codigo) {
        JsonObject socio = buscar(filtrar(lista(data, "socios"), s -> str(s, "codigo_cliente").equals(codigo)),
                "Socio inexistente: " + codigo).deepCopy();
        List<JsonObject> pendientes = cuotasPendientes(codigo);
        List<JsonObject> vencidas = filtrar(pendientes, ClubServer::vencida);
        if (!vencidas.isEmpty()) {
            socio.add("cuotas_vencidas", new Gson().toJsonTree(vencidas));
            socio.add("periodos_vencidos", periodos(vencidas));
        }
        if (!pendientes.isEmpty())
            socio.add("periodos_pendientes", periodos(pendientes));
        return socio;
    }

    static JsonArray periodos(List<JsonObject> cuotas) {
        JsonArray out = new JsonArray();
        cuotas.stream().map(c -> str(c, "periodo")).distinct().forEach(p -> {
            JsonObject item = new JsonObject();
            item.addProperty("periodo", p);
            out.add(item);
        });
        return out;
    }

    List<JsonObject> cuotas(HttpUrl u) {
        String periodo = u.queryParameter("periodo");
        return filtrar(cuotas, c -> str(c, "codigo_cliente").equals(u.queryParameter("codigo_cliente"))
                && str(c, "estado").equals(u.queryParameter("estado"))
                && (periodo == null || periodo.equals(str(c, "periodo")))
                && (!"1".equals(u.queryParameter("cuota_vencida")) || vencida(c)));
    }

    static boolean vencida(JsonObject cuota) {
        return fecha(str(cuota, "fecha_vencimiento")).isBefore(LocalDate.now());
    }

    // ------------------------------------------------------------------ vouchers

    JsonObject cobro(HttpUrl u, JsonObject body, JsonObject usuario) {
        verificarToken(u);
        JsonObject socio = cliente(str(body, "codigo_cliente"));
        List<JsonObject> pagadas = new ArrayList<>();
        for (JsonObject c : lista(body, "cuotas")) {
            List<JsonObject> pendiente = filtrar(cuotasPendientes(str(c, "codigo_cliente")),
                    p -> str(p, "periodo").equals(str(c, "periodo")) && p.get("cuota").equals(c.get("cuota")));
            if (pendiente.isEmpty())
                throw new IllegalArgumentException("La cuota " + str(c, "periodo") + "/" + str(c, "cuota") + " no está pendiente");
            pagadas.add(pendiente.get(0));
        }
        if (pagadas.isEmpty())
            throw new IllegalArgumentException("No hay cuotas seleccionadas");
        Set<String> cuentas = new HashSet<>();
        for (JsonElement pv : perfil(usuario).getAsJsonArray("perfiles_ventas"))
            for (JsonObject cf : lista(pv.getAsJsonObject(), "cuentas_fondo"))
                cuentas.add(codigoCuenta(cf));
        for (JsonObject cf : lista(body, "cuentas_fondo"))
            if (!cuentas.contains(codigoCuenta(cf)))
                throw new IllegalArgumentException("Cuenta de fondo inexistente: " + cf.get("codigo_cuenta"));
        for (JsonObject c : pagadas) {
            c.addProperty("estado", "PAG");
            c.addProperty("fecha_pago", LocalDate.now().format(FECHA));
        }
        JsonObject comp = body.deepCopy();
        comp.addProperty("tipo_comprobante", "FAC");
        comp.addProperty("talonario", 1);
        comp.addProperty("numero_comprobante", String.format("0001-%08d", comprobantes.size() + 1));
        for (String campo : new String[]{"nombre_cliente", "domicilio", "localidad", "cuit"})
            comp.add(campo, socio.get(campo));
        comp.add("usuario_ingreso", usuario.get("usuario"));
        comp.add("codigo_vendedor", usuario.getAsJsonObject("perfil").get("cod_vendedor"));
        comprobantes.add(comp);
        JsonObject resp = comp.deepCopy();
        resp.addProperty("pdf", pdf(comp));
        return resp;
    }

    /** The account code as one text whether it came as 1 or 1.0 (the app sends a float). */
    static String codigoCuenta(JsonObject cuentaFondo) {
        return cuentaFondo.get("codigo_cuenta").getAsBigDecimal().stripTrailingZeros().toPlainString();
    }

    List<JsonObject> comprobantesEntre(HttpUrl u) {
        LocalDate desde = fecha(u.queryParameter("fecha_desde"));
        LocalDate hasta = fecha(u.queryParameter("fecha_hasta"));
        return filtrar(comprobantes, c -> !fecha(str(c, "fecha")).isBefore(desde) && !fecha(str(c, "fecha")).isAfter(hasta));
    }

    List<JsonObject> consulta(HttpUrl u) {
        String tipo = u.queryParameter("tipo_comprobante");
        String usuario = u.queryParameter("usuario_ingreso");
        String texto = u.queryParameter("texto_cliente");
        return filtrar(comprobantesEntre(u), c -> (tipo == null || tipo.isEmpty() || tipo.equals(str(c, "tipo_comprobante")))
                && (usuario == null || usuario.isEmpty() || usuario.equals(str(c, "usuario_ingreso")))
                && (texto == null || contiene(c, texto, "nombre_cliente", "codigo_cliente")));
    }

    JsonObject pdfComprobante(HttpUrl u) {
        JsonObject comp = buscar(filtrar(comprobantes, c -> str(c, "tipo_comprobante").equals(u.queryParameter("tipo_comprobante"))
                        && str(c, "talonario").equals(u.queryParameter("talonario"))
                        && str(c, "numero_comprobante").equals(u.queryParameter("numero_comprobante"))),
                "Comprobante inexistente: " + u.queryParameter("numero_comprobante"));
        JsonObject resp = new JsonObject();
        resp.add("tipo_comprobante", comp.get("tipo_comprobante"));
        resp.add("numero_comprobante", comp.get("numero_comprobante"));
        resp.addProperty("pdf", pdf(comp));
        return resp;
    }

    JsonArray liquidacion(HttpUrl u) {
        String codigo = u.queryParameter("codigo_vendedor");
        JsonObject vendedor = buscar(filtrar(lista(data, "vendedores"), v -> str(v, "codigo_vendedor").equals(codigo)),
                "Vendedor inexistente: " + codigo);
        JsonArray out = new JsonArray();
        for (JsonObject c : filtrar(comprobantesEntre(u), c -> str(c, "codigo_vendedor").equals(codigo))) {
            JsonObject fila = new JsonObject();
            for (String campo : new String[]{"fecha", "tipo_comprobante", "numero_comprobante", "codigo_vendedor"})
                fila.add(campo, c.get(campo));
            fila.add("importe", c.get("total"));
            fila.addProperty("comision", Math.round(c.get("total").getAsDouble() * vendedor.get("comision").getAsDouble()) / 100.0);
            fila.add("nombre_vendedor", vendedor.get("nombre_vendedor"));
            out.add(fila);
        }
        return out;
    }

    /** A one-page PDF of the voucher, in the PDF's own text operators. */
    String pdf(JsonObject comp) {
        List<String> lineas = new ArrayList<>();
        lineas.add(data.get("nombre_empresa").getAsString());
        lineas.add("Comprobante " + str(comp, "tipo_comprobante") + " " + str(comp, "numero_comprobante") + "   Fecha: " + str(comp, "fecha"));
        lineas.add("Socio: " + str(comp, "codigo_cliente") + " - " + str(comp, "nombre_cliente"));
        for (JsonObject c : lista(comp, "cuotas"))
            lineas.add("Cuota " + str(c, "periodo") + "/" + str(c, "cuota") + ": $ "
                    + String.format("%.2f", c.get("importe").getAsDouble() + c.get("interes").getAsDouble()));
        for (JsonObject v : lista(comp, "cuentas_fondo"))
            lineas.add("Valor cuenta " + str(v, "codigo_cuenta") + ": $ " + String.format("%.2f", v.get("importe").getAsDouble()));
        lineas.add("Total: $ " + String.format("%.2f", comp.get("total").getAsDouble()));
        StringBuilder texto = new StringBuilder("BT /F1 11 Tf 50 800 Td 16 TL\n");
        for (String l : lineas)
            texto.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        texto.append("ET");
        String[] objetos = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + texto.length() + " >>\nstream\n" + texto + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objetos.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int inicioXref = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(inicioXref).append("\n%%EOF\n");
        return Base64.getEncoder().encodeToString(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    // ------------------------------------------------------------------ Mercado Pago

    JsonObject store(String id) {
        JsonObject store = buscar(data.getAsJsonObject("mercadopago").getAsJsonObject("stores").getAsJsonObject(id),
                "Sucursal inexistente: " + id).deepCopy();
        store.addProperty("external_id", id);
        return store;
    }

    JsonObject pos(String id) {
        JsonObject def = buscar(data.getAsJsonObject("mercadopago").getAsJsonObject("pos").getAsJsonObject(id),
                "Caja inexistente: " + id);
        JsonObject pos = new JsonObject();
        pos.addProperty("external_id", id);
        pos.add("name", def.get("name"));
        pos.add("external_store_id", def.get("store"));
        JsonObject qr = new JsonObject();
        qr.addProperty("image", url() + "/mercadopago/qr/" + id + ".png");
        pos.add("qr", qr);
        return pos;
    }

    JsonObject nuevaOrden(HttpUrl u, JsonObject body) {
        verificarToken(u);
        pos(str(body, "pos"));
        double total = 0;
        for (JsonObject item : lista(body, "items"))
            total += item.get("unit_price").getAsDouble() * item.get("quantity").getAsDouble();
        if (total <= 0)
            throw new IllegalArgumentException("Importe inválido");
        String id = "ORD-" + (ordenes.size() + 1);
        JsonObject orden = new JsonObject();
        orden.addProperty("id", id);
        orden.addProperty("preference_id", id);
        orden.addProperty("usuario", u.queryParameter("id"));
        orden.add("pos", body.get("pos"));
        orden.add("external_reference", body.get("external_reference"));
        orden.addProperty("total_amount", total);
        orden.addProperty("paid_amount", 0);
        orden.addProperty("status", "opened");
        orden.addProperty("order_status", "payment_required");
        orden.add("payments", new JsonArray());
        ordenes.put(id, orden);
        return orden;
    }

    JsonObject reembolso(HttpUrl u, String id) {
        verificarToken(u);
        JsonObject orden = buscar(ordenes.get(id), "Orden inexistente: " + id);
        if (!str(orden, "order_status").equals("paid"))
            throw new IllegalArgumentException("La orden " + id + " no está pagada");
        orden.addProperty("order_status", "reverted");
        return orden;
    }

    MockResponse notifica(String usuario) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                sockets.put(usuario, webSocket);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                sockets.remove(usuario, webSocket);
                webSocket.close(code, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                sockets.remove(usuario, webSocket);
            }
        });
    }

    MockResponse qrPng(String path) throws RuntimeException {
        try {
            BitMatrix m = new QRCodeWriter().encode(url() + path, BarcodeFormat.QR_CODE, 256, 256);
            BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 256; y++)
                for (int x = 0; x < 256; x++)
                    img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new MockResponse().addHeader("Content-Type", "image/png").setBody(new Buffer().write(out.toByteArray()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ helpers

    static MockResponse json(Object body) {
        return new MockResponse().addHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body instanceof String ? (String) body : new Gson().toJson(body));
    }

    static MockResponse error(int status, String mensaje) {
        JsonObject e = new JsonObject();
        JsonArray errores = new JsonArray();
        errores.add(mensaje);
        e.add("errores", errores);
        return json(e).setResponseCode(status);
    }

    static List<JsonObject> lista(JsonObject o, String campo) {
        List<JsonObject> out = new ArrayList<>();
        if (o.has(campo) && o.get(campo).isJsonArray())
            o.getAsJsonArray(campo).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    static List<JsonObject> filtrar(List<JsonObject> lista, Predicate<JsonObject> p) {
        return lista.stream().filter(p).collect(Collectors.toList());
    }

    static <T> T buscar(T encontrado, String mensaje) {
        if (encontrado == null)
            throw new NoSuchElementException(mensaje);
        return encontrado;
    }

    static JsonObject buscar(List<JsonObject> encontrados, String mensaje) {
        return buscar(encontrados.isEmpty() ? null : encontrados.get(0), mensaje);
    }

    static String str(JsonObject o, String campo) {
        return o.has(campo) && !o.get(campo).isJsonNull() ? o.get(campo).getAsString() : "";
    }

    static boolean contiene(JsonObject o, String texto, String... campos) {
        for (String campo : campos)
            if (str(o, campo).toLowerCase().contains(texto.toLowerCase()))
                return true;
        return false;
    }

    static LocalDate fecha(String texto) {
        return LocalDate.parse(texto, FECHA);
    }
}
