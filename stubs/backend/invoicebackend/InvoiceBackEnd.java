// Stand-in for the invoice back end that the invoice screens' productURL names (a server that cannot be had here):
// a small HTTP server on loopback doing the work of the calls they make.
package invoicebackend;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers, in GB2312 JSON:
 * <ul>
 * <li>{@code /rest/api/attachment/baseinfo/Get?action=<list>&pagesize=15&pagenum=N&filter=F}: page N of the list's
 * rows whose shown field contains F, from the data file (baseinfo.json beside this file), narrowed by the direction
 * ({@code &flag=}) and tax rate ({@code &taxrate=}) where its rows carry them;</li>
 * <li>{@code /rest/api/gfi/invoice/Get?action=recognise} with a JPEG: the invoice's fields read from its QR code;</li>
 * <li>{@code /rest/api/gfi/invoice/Get} with form {@code action=getfapiao&json=...}: stores the invoice as
 * {@code <id>.json} in the storage folder;</li>
 * <li>{@code /rest/api/gfi/invoice/Get?action=savefapiaoattach&id=} with a multipart file: stores it as {@code <id>.jpg}.</li>
 * </ul>
 * Run: {@code java -cp <classpath with zxing and org.json> InvoiceBackEnd.java [port] [storage folder] [data file]}.
 */
public class InvoiceBackEnd {
    private static final Charset GB2312 = Charset.forName("GB2312");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File storage = new File(args.length > 1 ? args[1] : "target/invoices");
        File data = new File(args.length > 2 ? args[2] : "stubs/backend/baseinfo.json");
        HttpServer server = start(port, storage, data);
        System.out.println("Invoice back end on http://127.0.0.1:" + server.getAddress().getPort() + " storing in " + storage);
    }

    /** Starts the server on 127.0.0.1:port (0: any free port). */
    public static HttpServer start(int port, final File storage, File data) throws IOException, JSONException {
        final JSONObject baseInfo = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        storage.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/api/attachment/baseinfo/Get", exchange -> {
            try {
                answer(exchange, list(baseInfo, query(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                answer(exchange, "{\"success\":\"false\"}");
            }
        });
        server.createContext("/rest/api/gfi/invoice/Get", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String action = query.get("action");
            if ("recognise".equals(action)) {
                answer(exchange, recognise(body));
            } else if ("savefapiaoattach".equals(action)) {
                answer(exchange, saveAttachment(storage, query.get("id"), body, exchange.getRequestHeaders().getFirst("Content-Type")));
            } else {
                answer(exchange, saveInvoice(storage, query(new String(body, StandardCharsets.ISO_8859_1), GB2312)));
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String raw, Charset charset) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset.name()));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(GB2312);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=GB2312");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String list(JSONObject baseInfo, Map<String, String> query) throws JSONException {
        String action = query.get("action");
        if ("accountmonth".equals(action)) {
            return new JSONObject(baseInfo.getJSONObject("accountmonth").toString()).put("success", "true").toString();
        }
        JSONObject list = baseInfo.getJSONObject(action == null ? "" : action);
        String show = list.getString("show");
        String filter = query.containsKey("filter") ? query.get("filter") : "";
        int pageSize = Integer.parseInt(query.get("pagesize"));
        int first = Integer.parseInt(query.get("pagenum")) * pageSize;
        JSONArray rows = list.getJSONArray("rows");
        JSONArray page = new JSONArray();
        int matched = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString(show).contains(filter) && serves(row, query) && matched++ >= first && page.length() < pageSize) {
                page.put(row);
            }
        }
        return new JSONObject().put("success", "true").put("rows", page).toString();
    }

    /**
     * Whether a row is served for the asked direction ({@code flag}: 1 input, 0 output) and tax rate ({@code taxrate}, a
     * fraction): a row that carries a {@code flag} only for that flag, one that carries {@code taxrates} only for one of them.
     */
    private static boolean serves(JSONObject row, Map<String, String> query) throws JSONException {
        if (row.has("flag") && !row.getString("flag").equals(query.get("flag"))) {
            return false;
        }
        JSONArray rates = row.optJSONArray("taxrates");
        String asked = query.get("taxrate");
        for (int i = 0; rates != null && asked != null && i < rates.length(); i++) {
            if (rates.getDouble(i) == Double.parseDouble(asked)) {
                return true;
            }
        }
        return rates == null;
    }

    /** Fields 2 to 5 of the invoice's QR code (code, number, amount, date yyyymmdd); empty without one. */
    static String recognise(byte[] jpeg) throws IOException {
        String[] qr = new String[0];
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (photo != null) {
            int[] pixels = photo.getRGB(0, 0, photo.getWidth(), photo.getHeight(), null, 0, photo.getWidth());
            RGBLuminanceSource source = new RGBLuminanceSource(photo.getWidth(), photo.getHeight(), pixels);
            try {
                qr = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText().split(",");
            } catch (NotFoundException e) {
                // no code on the photo: empty fields
            }
        }
        boolean read = qr.length > 5 && qr[5].length() == 8;
        try {
            JSONObject fields = new JSONObject()
                    .put("_InvoiceCode", text(read ? qr[2] : ""))
                    .put("_InvoiceNo", text(read ? qr[3] : ""))
                    .put("_Sum", text(read ? qr[4] : ""))
                    .put("_InvoiceDate", text(read ? qr[5].substring(0, 4) + "年" + qr[5].substring(4, 6) + "月" + qr[5].substring(6) + "日" : ""));
            // the code holds no detail rows: one empty row for the user to fill in
            JSONObject emptyRow = new JSONObject();
            for (String field : new String[] {"_Name", "_Size", "_Unit", "_Qty", "_Price", "_Money", "_TaxRate", "_Tax"}) {
                emptyRow.put(field, new JSONObject());
            }
            fields.put("_Table", new JSONArray().put(emptyRow).toString());
            return new JSONObject().put("_增值税发票", fields.toString()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(String value) throws JSONException {
        return new JSONObject().put("#text", value).toString();
    }

    static synchronized String saveInvoice(File storage, Map<String, String> form) throws IOException {
        try {
            JSONObject invoice = new JSONObject(String.valueOf(form.get("json")));
            invoice.getJSONObject("main");
            String[] stored = storage.list((folder, name) -> name.endsWith(".json"));
            String id = String.valueOf(stored == null ? 1 : stored.length + 1);
            Files.write(new File(storage, id + ".json").toPath(), invoice.toString(2).getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("status", "success").put("id", id).toString();
        } catch (JSONException e) {
            return "{\"status\":\"error\",\"message\":\"invalid json\"}";
        }
    }

    static String saveAttachment(File storage, String id, byte[] body, String contentType) throws IOException {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (id == null || !new File(storage, id + ".json").exists() || at < 0) {
            return "{\"status\":\"error\",\"message\":\"unknown invoice\"}";
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(at + "boundary=".length());
        int start = text.indexOf("\r\n\r\n", text.indexOf(delimiter)) + 4;
        int end = text.indexOf("\r\n" + delimiter, start);
        if (start < 4 || end < 0) {
            return "{\"status\":\"error\",\"message\":\"no file\"}";
        }
        Files.write(new File(storage, id + ".jpg").toPath(), text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        return "{\"status\":\"success\"}";
    }
}
