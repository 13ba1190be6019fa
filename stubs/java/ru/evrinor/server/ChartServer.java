// Stand-in for the app's server, which can't be had here: it speaks the app's sealed protocol
// (multipart POST on any path, http on 80, https on 443 with a self-signed certificate the app
// rejects) on the loopback addresses only, and computes charts by its own plain arithmetic
// (mean longitudes and circular orbits from 2000-01-01), not by any ephemeris.
package ru.evrinor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.libsodium.jni.NaCl;
import org.libsodium.jni.SodiumJNI;

public final class ChartServer {
    // the server's box key pair; the app holds the public key (masked) in native-lib
    static final byte[] SERVER_PUBLIC = hex("be9cc152cbcd165ca21ff424f35a7c417b93937b88c83cd64932c367ceb6af4e");
    static final byte[] SERVER_SECRET = hex("8d08ea191824cc61d32666d23295668efe0e9acea7d73a3e0c56118f778fd12c");
    // the app's seal public key, for the "unknown client" answer
    static final byte[] APP_SEAL_PUBLIC = hex("1c1b8c4a72709d85706416a29483fe3e999760de7ee88e31ea4873897becab60");

    static final LocalDateTime EPOCH = LocalDateTime.of(2000, 1, 1, 0, 0);
    // 15 bodies: Sun, Moon, Mercury … Pluto, north and south node, Lilith, Chiron, Selena.
    // Longitude at 2000-01-01 (heliocentric for the planets), degrees per day, orbit radius in AU
    // (0: the longitude is taken as seen from the Earth as it is).
    static final double[] BASE = {280.46, 218.32, 252.25, 181.98, 355.43, 34.35, 50.08, 314.06, 304.35, 238.93,
            125.04, 305.04, 263.35, 251.0, 150.0};
    static final double[] MOTION = {0.9856474, 13.176396, 4.092339, 1.602131, 0.524033, 0.083091, 0.033494,
            0.011733, 0.005965, 0.003964, -0.052954, -0.052954, 0.111404, 0.019446, 0.140818};
    static final double[] RADIUS = {0, 0, 0.387, 0.723, 1.524, 5.203, 9.537, 19.19, 30.07, 39.48, 0, 0, 0, 13.7, 0};

    static final class Client {
        final byte[] token = new byte[16];
        volatile byte[] shared;
    }

    private static ChartServer running;

    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private volatile String version;
    public volatile byte[] lastCommand;

    private ChartServer(String version) {
        this.version = version;
    }

    public static synchronized ChartServer start(String version) {
        if (running != null) {
            running.setVersion(version);
            return running;
        }
        NaCl.sodium();
        SodiumJNI.sodium_init();
        final ChartServer server = new ChartServer(version);
        try {
            final SSLContext tls = selfSigned();
            for (InetAddress a : InetAddress.getAllByName("localhost")) {
                if (!a.isLoopbackAddress())
                    continue;
                final HttpServer http = HttpServer.create(new InetSocketAddress(a, 80), 0);
                final HttpsServer https = HttpsServer.create(new InetSocketAddress(a, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                for (HttpServer s : new HttpServer[] {http, https}) {
                    s.createContext("/", server::handle);
                    s.setExecutor(Executors.newCachedThreadPool(r -> {
                        final Thread t = new Thread(r, "chart-server");
                        t.setDaemon(true);
                        return t;
                    }));
                    s.start();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        running = server;
        return server;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void forgetClients() {
        clients.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        String v = "1.0";
        for (int i = 0; i + 1 < args.length; ++i)
            if (args[i].equals("--version"))
                v = args[i + 1];
        start(v);
        System.out.println("chart-server: version " + v + " on localhost:80 and :443");
        Thread.currentThread().join();
    }

    // a key store with a fresh self-signed certificate, made by the JDK's keytool
    private static SSLContext selfSigned() throws Exception {
        final Path dir = Files.createTempDirectory("chart-server");
        final Path store = dir.resolve("tls.p12");
        final char[] pass = "chart-server".toCharArray();
        final Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30",
                "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed");
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, pass);
        }
        Files.delete(store);
        Files.delete(dir);
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            final byte[] body = ex.getRequestBody().readAllBytes();
            final byte[] data = part(body, ex.getRequestHeaders().getFirst("Content-Type"));
            final byte[] answer = data == null ? unknown() : answer(data);
            ex.getResponseHeaders().set("Content-Type", "message/x-sealed");
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    // the content of the part named "data" of a multipart/form-data body
    static byte[] part(byte[] body, String type) {
        final int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0)
            return null;
        String boundary = type.substring(b + 9);
        final int semi = boundary.indexOf(';');
        if (semi >= 0)
            boundary = boundary.substring(0, semi);
        boundary = boundary.trim().replace("\"", "");
        final byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter may open the body without the leading CRLF
        int at = find(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (at >= 0) {
            final int head = at + delim.length - 2;
            final int end = find(body, blank, head);
            if (end < 0)
                return null;
            final int next = find(body, delim, end + 4);
            if (next < 0)
                return null;
            final String headers = new String(body, head, end - head, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"data\""))
                return Arrays.copyOfRange(body, end + 4, next);
            at = next + 2;
        }
        return null;
    }

    static int find(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; ++i) {
            for (int j = 0; j < needle.length; ++j)
                if (hay[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // request: clientId (16) | box | nonce (24), or clientId | sealed hello
    byte[] answer(byte[] req) {
        if (req.length <= 16 + 16)
            return unknown();
        final String id = HexFormat.of().formatHex(req, 0, 16);
        final Client known = clients.get(id);
        final int clen = req.length - 16 - 24;
        if (known != null && clen > 16) {
            final byte[] plain = new byte[clen - 16];
            if (0 == SodiumJNI.crypto_box_open_easy_afternm(plain, Arrays.copyOfRange(req, 16, 16 + clen), clen,
                    Arrays.copyOfRange(req, req.length - 24, req.length), known.shared)) {
                int tail = 1;
                if (3 == plain[plain.length - 1] && plain.length >= 33) {
                    tail = 33;
                    final byte[] next = new byte[32];
                    SodiumJNI.crypto_box_beforenm(next, Arrays.copyOfRange(plain, plain.length - 33, plain.length - 1),
                            SERVER_SECRET);
                    known.shared = next;
                }
                final byte[] cmd = Arrays.copyOf(plain, plain.length - tail);
                lastCommand = cmd;
                return box(command(cmd), known.shared);
            }
        }
        // a hello: crypto_box_seal(clientPublicKey | 1)
        final int slen = req.length - 16;
        final byte[] hello = new byte[33];
        if (slen - 48 == 33 && 0 == SodiumJNI.crypto_box_seal_open(hello, Arrays.copyOfRange(req, 16, req.length), slen,
                SERVER_PUBLIC, SERVER_SECRET) && 1 == hello[32]) {
            final Client c = new Client();
            final byte[] shared = new byte[32];
            SodiumJNI.crypto_box_beforenm(shared, Arrays.copyOf(hello, 32), SERVER_SECRET);
            c.shared = shared;
            SodiumJNI.randombytes_buf(c.token, 16);
            clients.put(id, c);
            System.out.println("chart-server: hello " + id.substring(0, 8));
            final byte[] payload = Arrays.copyOf(c.token, 17);
            payload[16] = 1;
            return box(payload, shared);
        }
        System.out.println("chart-server: unknown client " + id.substring(0, 8));
        return unknown();
    }

    // payload | 2, boxed with the client's key, then the nonce
    static byte[] box(byte[] payload, byte[] key) {
        final byte[] in = Arrays.copyOf(payload, payload.length + 1);
        in[payload.length] = 2;
        final byte[] out = new byte[in.length + 16 + 24];
        final byte[] nonce = new byte[24];
        SodiumJNI.randombytes_buf(nonce, 24);
        SodiumJNI.crypto_box_easy_afternm(out, in, in.length, nonce, key);
        System.arraycopy(nonce, 0, out, in.length + 16, 24);
        return out;
    }

    // mode 4, sealed to the app's seal key: the app shakes hands again
    static byte[] unknown() {
        final byte[] out = new byte[2 + 48];
        SodiumJNI.crypto_box_seal(out, new byte[] {0, 4}, 2, APP_SEAL_PUBLIC);
        return out;
    }

    byte[] command(byte[] p) {
        try {
            if (p.length >= 9 && p[0] == 0) {
                final LocalDateTime at = unpack(p, 1);
                final boolean full = full(p, 9);
                System.out.println("chart-server: date " + at + (full ? " full" : ""));
                return chart(at, full);
            }
            if (p.length >= 10 && p[0] == 1 && (p[1] == 8 || p[1] == 9 || p[1] == 12)) {
                final LocalDateTime seed = unpack(p, 2);
                final LocalDateTime block = block(seed);
                final LocalDateTime at = p[1] == 12 ? seed : block.plusHours(p[1] == 8 ? -2 : 2);
                final boolean full = full(p, 10);
                System.out.println("chart-server: " + (p[1] == 8 ? "prev " : p[1] == 9 ? "next " : "again ") + at
                        + (full ? " full" : ""));
                return chart(at, full);
            }
        } catch (DateTimeException e) {
            System.out.println("chart-server: bad date");
            return new byte[] {0};
        }
        if (p.length >= 3 && p[0] == 1 && p[1] == 11 && p[2] == 0) {
            System.out.println("chart-server: version " + version);
            final byte[] v = version.getBytes(StandardCharsets.UTF_8);
            final byte[] out = new byte[v.length + 1];
            out[0] = 11;
            System.arraycopy(v, 0, out, 1, v.length);
            return out;
        }
        System.out.println("chart-server: unknown command");
        return new byte[] {0};
    }

    // the non-compact flag: a single 1 right after the base command
    static boolean full(byte[] p, int base) {
        return p.length == base + 1 && p[base] == 1;
    }

    static LocalDateTime unpack(byte[] b, int off) {
        long v = 0;
        for (int i = 7; i >= 0; --i)
            v = v << 8 | (b[off + i] & 0xff);
        return LocalDateTime.of((int) (v >>> 26) - 8000, (int) (v >>> 22 & 15), (int) (v >>> 17 & 31),
                (int) (v >>> 12 & 31), (int) (v >>> 6 & 63), (int) (v & 63));
    }

    static long pack(LocalDateTime t) {
        return ((((((t.getYear() + 8000L) << 4 | t.getMonthValue()) << 5 | t.getDayOfMonth()) << 5 | t.getHour()) << 6
                | t.getMinute()) << 6) | t.getSecond();
    }

    // the two-hour block [even hour:00, +2h) holding t
    static LocalDateTime block(LocalDateTime t) {
        return t.truncatedTo(ChronoUnit.HOURS).withHour(t.getHour() & ~1);
    }

    static double longitude(int body, double days) {
        final double l = BASE[body] + MOTION[body] * days;
        if (RADIUS[body] == 0)
            return norm(l);
        // seen from the Earth, both on circular orbits
        final double e = Math.toRadians(BASE[0] + MOTION[0] * days + 180), p = Math.toRadians(l);
        return norm(Math.toDegrees(Math.atan2(RADIUS[body] * Math.sin(p) - Math.sin(e),
                RADIUS[body] * Math.cos(p) - Math.cos(e))));
    }

    static double norm(double a) {
        a %= 360;
        return a < 0 ? a + 360 : a;
    }

    static byte[] chart(LocalDateTime at, boolean full) {
        final byte[] out = new byte[184];
        final double days = Duration.between(EPOCH, at).getSeconds() / 86400.0;
        final double[] lon = new double[15];
        for (int i = 0; i < 15; ++i)
            lon[i] = longitude(i, days);
        // whole-sign houses; the rising sign moves one sign each two hours, the Sun's at 6:00
        final int rising = ((int) (lon[0] / 30) + (at.getHour() + 18) / 2) % 12;
        for (int i = 0; i < 15; ++i) {
            final int r = i * 11;
            final int h = (int) Math.floor(lon[i] * 100) % 36000;
            final int sign = h / 3000;
            boolean aspect = false;
            for (int j = 0; j < 15; ++j) {
                final double d = Math.abs(lon[i] - lon[j]);
                aspect |= j != i && Math.min(d, 360 - d) <= 8;
            }
            out[r] = (byte) i;
            out[r + 1] = (byte) (sign + 1);
            out[r + 2] = (byte) (h / 4500);
            out[r + 3] = (byte) (i < 5 ? 1 : 0);
            out[r + 4] = (byte) (norm(longitude(i, days + 1) - lon[i] + 180) < 180 ? 1 : 0);
            out[r + 5] = (byte) (i >= 10 && !full ? -1 : (sign - rising + 12) % 12 + 1);
            out[r + 6] = (byte) (aspect ? 1 : 0);
            out[r + 8] = (byte) sign;
            out[r + 9] = (byte) (h % 3000 / 100);
            out[r + 10] = (byte) (h % 100);
        }
        final long age = ChronoUnit.YEARS.between(at.toLocalDate(), LocalDate.now());
        out[165] = (byte) Math.max(0, Math.min(127, age));
        final LocalDateTime start = block(at);
        out[166] = (byte) (ZoneId.systemDefault().getRules().getOffset(at).getTotalSeconds() / 900);
        le(out, 168, pack(at), 8);
        le(out, 176, Duration.between(start, at).getSeconds(), 4);
        le(out, 180, Duration.between(at, start.plusHours(2)).getSeconds(), 4);
        return out;
    }

    static void le(byte[] out, int off, long v, int n) {
        for (int i = 0; i < n; ++i)
            out[off + i] = (byte) (v >>> (8 * i));
    }

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }
}
