/*
 * Stand-in for the client's update/resource server, which can't be had: it answers the
 * NetworkTask/UpdateChecker requests (cmd=getappupdates, cmd=checkforupdates) in the TSPSR10
 * record format, building every reply from its data folder and the request's parameters.
 * Loopback only. Run: java -cp <classes> stubs.ResourceServer [port [dataDir]]
 *
 * Data folder:
 *   pack.txt (or pack-<respacktype>.txt): lines "version<TAB>id<TAB>type<TAB>value"; type IMG
 *     means value names a file in the folder whose bytes are sent, any other type is UTF-8 text.
 *     Blank lines and lines starting with '#' are skipped.
 *   client.txt: line 1 latest client version, line 2 download URL, line 3 update message.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ResourceServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final File dataDir;

    private ResourceServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    public static ResourceServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final ResourceServer rs = new ResourceServer(http, dataDir);
        http.createContext("/", exchange -> rs.handle(exchange));
        http.start();
        return rs;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/resource-data");
        ResourceServer rs = start(port, dir);
        System.out.println("ResourceServer listening on http://127.0.0.1:" + rs.getPort() + "/ with data " + dir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The client opens an output stream, so the request may be an empty-bodied POST.
            InputStream in = exchange.getRequestBody();
            while (in.read() != -1) {
                // drain
            }
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String cmd = params.get("cmd");
            byte[] body;
            if ("getappupdates".equals(cmd)) {
                body = appUpdates(params.get("respacktype"), number(params.get("appsettingsver")));
            } else if ("checkforupdates".equals(cmd)) {
                body = clientUpdate(params.get("clientver"));
            } else {
                reply(exchange, 400, ("unknown cmd " + cmd + "\n").getBytes(UTF8));
                return;
            }
            System.err.println("ResourceServer: " + cmd + " " + params + " -> " + body.length + " bytes");
            reply(exchange, 200, body);
        } catch (Exception e) {
            reply(exchange, 500, (e + "\n").getBytes(UTF8));
        } finally {
            exchange.close();
        }
    }

    /** The pack entries newer than the client's version, then CVT (the key the client reports back) and ASV. */
    private byte[] appUpdates(String packType, int clientPackVersion) throws IOException {
        File pack = new File(dataDir, "pack-" + packType + ".txt");
        if (!pack.isFile()) {
            pack = new File(dataDir, "pack.txt");
        }
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        int packVersion = 0;
        for (String line : Files.readAllLines(pack.toPath(), UTF8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", 4);
            if (f.length < 4) {
                throw new IOException("bad pack line: " + line);
            }
            int version = Integer.parseInt(f[0].trim());
            packVersion = Math.max(packVersion, version);
            if (version > clientPackVersion) {
                byte[] value = "IMG".equals(f[2]) ? Files.readAllBytes(new File(dataDir, f[3]).toPath()) : f[3].getBytes(UTF8);
                item(items, f[1], f[2], value);
            }
        }
        if (items.size() > 0) {
            item(items, "CVT", "STR", String.valueOf(packVersion).getBytes(UTF8));
        }
        // Never an empty container: the client would then wait forever (NetworkTask.parseRecords).
        record(items, "ASV", String.valueOf(packVersion).getBytes(UTF8));
        return response(items.toByteArray());
    }

    /**
     * CUT with MUT, MSG and FUD=true when client.txt names a newer version. Otherwise MUT and MSG
     * are empty and FUD=false: the client resets IS_FORCED_UPDATE, and the empty texts clear the
     * URL and message an earlier reply left in the UpdateChecker, so no prompt is shown.
     */
    private byte[] clientUpdate(String clientVersion) throws IOException {
        List<String> lines = Files.readAllLines(new File(dataDir, "client.txt").toPath(), UTF8);
        boolean newer = compareVersions(lines.get(0).trim(), clientVersion) > 0;
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        record(cut, "MUT", (newer ? lines.get(1).trim() : "").getBytes(UTF8));
        record(cut, "MSG", (newer ? lines.get(2) : "").getBytes(UTF8));
        record(cut, "FUD", String.valueOf(newer).getBytes(UTF8));
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        record(container, "CUT", cut.toByteArray());
        return response(container.toByteArray());
    }

    /** TSPSR10 followed by one UPD container, which the client requires to be the last record. */
    private static byte[] response(byte[] containerPayload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("TSPSR10".getBytes(UTF8));
        record(out, "UPD", containerPayload);
        return out.toByteArray();
    }

    private static void item(ByteArrayOutputStream out, String id, String type, byte[] value) throws IOException {
        ByteArrayOutputStream rii = new ByteArrayOutputStream();
        record(rii, "RID", id.getBytes(UTF8));
        record(rii, "RTY", type.getBytes(UTF8));
        record(rii, "RVA", value);
        record(out, "RII", rii.toByteArray());
    }

    /** Type (3 ASCII), length (7 decimal digits, zero-padded), payload. */
    private static void record(ByteArrayOutputStream out, String type, byte[] payload) throws IOException {
        if (type.length() != 3 || payload.length > 9999999) {
            throw new IOException("bad record " + type);
        }
        out.write(type.getBytes(UTF8));
        out.write(String.format("%07d", payload.length).getBytes(UTF8));
        out.write(payload);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/octet-stream" : "text/plain");
        exchange.sendResponseHeaders(status, body.length); // a fixed length sends Content-Length
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The client sends the query unencoded, so values are taken as they come. */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    /** Missing, "null" or non-numeric versions count as 0. */
    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Dotted numeric comparison, e.g. "1.0.10" > "1.0.9"; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a == null ? new String[0] : a.split("\\.");
        String[] pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int d = (i < pa.length ? number(pa[i]) : 0) - (i < pb.length ? number(pb[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
