/*
 * Runs one encrypted request to a server on a background thread and posts the result to a Handler.
 * A constructor stores a command mode, a copied token or a packed date in static fields shared by
 * every instance. run() builds a plain request from those fields while holding the clock's lock
 * and passes it to sendSealed. sendSealed handshakes through the shared SealClient when needed,
 * encrypts with the shared key and posts the result as a multipart form through postMultipart. The
 * opened reply reaches the Handler under "DATA", or "ERR" on failure, and the static state is then
 * cleared so the request is not resent. reset() clears running and the clock, which both network
 * methods check before acting, so later retries return null.
 */
package ru.evrinor.evrinor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLHandshakeException;

import org.libsodium.jni.SodiumJNI;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MyHttpClient extends Thread {
    static {
        try {
            // The parsed type is discarded, and an IllegalArgumentException is swallowed so class
            // loading does not fail on it.
            MediaType.get("message/x-sealed");
        } catch (IllegalArgumentException e) {
            // ignored
        }
    }

    /**
     * One SealClient serves every request, so its keys, client id and handshake flag carry over
     * from one thread to the next.
     */
    public static final SealClient sealClient = new SealClient();

    public static URL apiUrl = null;
    /**
     * run sets this to true and reset sets it to false; sendSealed and postMultipart return null
     * while it is false, which ends their recursive retries.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);
    public static final PackedDate clock = new PackedDate();  // packed request date, 0 when unset
    /**
     * run builds a request only for modes 0, 8, 9, 11 and 12; the clock checks in run, sendSealed
     * and postMultipart are skipped only for mode 11.
     */
    public static byte mode = 0; // request command
    public static byte[] token = null; // payload sent with token-based commands
    public static OkHttpClient httpClient; // recreated after network errors

    // receives the result
    public final Handler handler;

    public MyHttpClient(ServerResponseHandler handler, byte mode, byte[] savedToken) {
        this.handler = handler;
        if (savedToken != null) {
            final int l = savedToken.length;
            if (l != 0) {
                MyHttpClient.mode = mode;
                MyHttpClient.token = new byte[l];
                System.arraycopy(savedToken, 0, MyHttpClient.token, 0, l);
                // The fixed date gives the clock a value for token commands, because sendSealed
                // and postMultipart reject a zero clock in every mode except 11.
                clock.set(2012, 1, 1, 0, 0, 0);
                try {
                    if (MyHttpClient.apiUrl == null) {
                        // The URL is built only once, from the native host and path over HTTPS on
                        // port 443. A MalformedURLException leaves it null, and postMultipart then
                        // returns null.
                        MyHttpClient.apiUrl = new URL("https", getHost(), 443, getApiPath());
                    }
                } catch (MalformedURLException e) {
                    MyHttpClient.apiUrl = null;
                }
            } else {
                // An empty token clears the command entirely and leaves the clock and apiUrl as
                // they were.
                MyHttpClient.mode = 0;
                MyHttpClient.token = null;
            }
        } else {
            // Without a token, run builds a request only for mode 11, or for mode 0 with a clock
            // already set; this branch leaves apiUrl as it was.
            MyHttpClient.mode = mode;
            MyHttpClient.token = null;
        }
    }

    /**
     * Prepares a date request: mode 0 with no token, and the seconds are always zero.
     */
    public MyHttpClient(ServerResponseHandler h, int y, int m, int d, int hh, int mm) {
        this.handler = h;
        MyHttpClient.token = null;
        MyHttpClient.mode = 0;
        clock.set(y, m, d, hh, mm, 0); // remember target clock
        try {
            if (MyHttpClient.apiUrl == null) {
                MyHttpClient.apiUrl = new URL("https", getHost(), 443, getApiPath());
            }
        } catch (MalformedURLException e) {
            MyHttpClient.apiUrl = null;
        }
    }
    public static native String getHost();
    public static native String getApiPath();

    // encrypts the request, sends it and opens the response
    public static ByteArrayBuilder sendSealed(byte cmd, final ByteArrayBuilder request, int attempt) {
        // The guard allows attempts 0 through 4, which is five tries in all, since every retry
        // calls this method again with attempt + 1.
        if (attempt > 4 || request == null || request.data == null
            || (MyHttpClient.mode != 11 && (0 == MyHttpClient.clock.value))
            || !MyHttpClient.running.get())
            return null;
        if (!MyHttpClient.sealClient.handshaken) {
            // handshake: send the new public key sealed for the server
            MyHttpClient.sealClient.rekey();
            final ByteArrayBuilder hello = new ByteArrayBuilder();
            hello.appendBytes(MyHttpClient.sealClient.publicKey);
            hello.append((byte) 1);
            final int len = hello.length();
            // A sealed box adds 48 bytes, a 32-byte ephemeral key and a 16-byte tag, so the
            // 33-byte hello (key plus 1) seals to 81 bytes.
            int c = len + 48;
            byte[] out = new byte[c];
            final byte[] in = hello.data;
            final byte[] sealKey = MyHttpClient.sealClient.getServerKey();
            // Negates each of the first 32 bytes whose bit is set in the constant, the same
            // transform rekey applies to the server key.
            for (int i = 0; i < 32; ++i)
                if (1 == ((1461907806 >> i) & 1))
                    sealKey[i] = (byte) -sealKey[i];
            SodiumJNI.crypto_box_seal(out,
                    in, len,
                    sealKey);
            final ByteArrayBuilder sealHello = new ByteArrayBuilder(MyHttpClient.sealClient.clientId.length + c);
            // writeBytesAt returns the next free offset, so the 16-byte client id is followed
            // directly by the sealed hello.
            sealHello.writeBytesAt(out,
                    sealHello.writeBytesAt(MyHttpClient.sealClient.clientId, 0));
            Arrays.fill(out, (byte) 0);
            hello.clear();

            // A counter of 0 makes the first command-2 request after the handshake rotate the
            // keypair, because any subtraction of 1 to 3 brings the counter to 0 or below.
            MyHttpClient.sealClient.rekeyCounter = 0;
            MyHttpClient.sealClient.handshaken = true;
            ByteArrayBuilder hello_reply = postMultipart(sealHello, 0);
            sealHello.clear();
            boolean error = true;
            // Only a reply with mode 6 is opened. The handshake succeeds only if the opened data
            // is 17 bytes ending in 1, and its first 16 bytes become the session token.
            if (hello_reply != null && 6 == hello_reply.mode) {
                final ByteArrayBuilder hello_data = MyHttpClient.sealClient.open(hello_reply);
                hello_reply.clear();
                out = hello_data.data;
                if (out != null && (17 == out.length) && ((byte) 1) == out[16]) {
                    if (MyHttpClient.sealClient.sessionToken == null)
                        MyHttpClient.sealClient.sessionToken = new byte[16];
                    System.arraycopy(out, 0, MyHttpClient.sealClient.sessionToken, 0, 16);
                    error = false;
                }
            }
            if (error) {
                // A failed handshake retries the whole call, and that retry calls rekey again
                // before sending a new hello.
                MyHttpClient.sealClient.handshaken = false;
                return sendSealed(cmd, request, attempt + 1);
            }
        }

        // Copying the key before any rotation below lets the copy be zeroed after encryption, and
        // the request is still encrypted with the key the server already knows.
        byte[] key = MyHttpClient.sealClient.sharedKey;
        if (key != null) {
            byte[] key2 = new byte[key.length];
            System.arraycopy(key, 0, key2, 0, key.length);
            key = key2;
        }
        final int requestLength = request.length();
        byte protocolCmd;
        if (2 == cmd) {
            protocolCmd = 3;
            // randombytes_uniform(3) gives 0 to 2, so 1 to 3 is taken off each time. Starting from
            // 12, the keypair rotates after 12 requests at worst and after 4 at best.
            int decCounter = SodiumJNI.randombytes_uniform(3) + 1;
            if ((MyHttpClient.sealClient.rekeyCounter -= decCounter) <= 0) {
                SodiumJNI.crypto_box_keypair(MyHttpClient.sealClient.publicKey, MyHttpClient.sealClient.secretKey);
                SodiumJNI.crypto_box_beforenm(MyHttpClient.sealClient.sharedKey, MyHttpClient.sealClient.serverKey, MyHttpClient.sealClient.secretKey);
                // The new public key goes inside the request, and protocol command 3 tells the
                // server to read it from there.
                request.appendBytes(MyHttpClient.sealClient.publicKey);
                MyHttpClient.sealClient.rekeyCounter = 12;
            } else {
                protocolCmd = cmd;
            }
        } else {
            protocolCmd =  cmd;
        }
        // The last plaintext byte carries the command, just as SealClient.open reads the mode from
        // the last byte of a reply.
        request.append(protocolCmd);

        final int len = request.length();
        int c = len + 16;
        byte[] option_out = new byte[c];
        byte[] nonce = new byte[24];
        SodiumJNI.randombytes_buf(nonce, 24);
        byte[] in = request.data;
        SodiumJNI.crypto_box_easy_afternm(option_out,
                in, len,
                nonce,
                key);
        // The wire layout is client id, then ciphertext with its 16-byte tag, then the 24-byte
        // nonce at the end, which is where open looks for it.
        final ByteArrayBuilder sealRequest = new ByteArrayBuilder(MyHttpClient.sealClient.clientId.length + c + 24);
        final int pos = sealRequest.writeBytesAt(option_out,
                sealRequest.writeBytesAt(MyHttpClient.sealClient.clientId, 0)
        );
        sealRequest.writeBytesAt(nonce, pos);
        Arrays.fill(option_out, (byte) 0);
        if (key != null)
            Arrays.fill(key, (byte) 0);
        ByteArrayBuilder buf = postMultipart(sealRequest, 0);
        sealRequest.clear();

        if (buf == null || 6 != buf.mode) {
            // maybe JNI error
            MyHttpClient.sealClient.rekey();
            return null;
        }
        final ByteArrayBuilder decrypted = MyHttpClient.sealClient.open(buf);
        // A mode of 4 comes only from the fixed seal keypair in open. Trimming the request back to
        // its original length removes the command byte and any appended key before the retry.
        if (4 == decrypted.mode) {
            MyHttpClient.sealClient.handshaken = false; //continue
            request.setCapacity(requestLength); // the retry appends its own command byte and key
            return sendSealed(cmd, request, attempt + 1);
        }
        buf.clear();
        return decrypted;
    }

    /// @param request sealed request
    /// @return ByteArrayBuilder with the sealed response or null if error / no network connection
    public static ByteArrayBuilder postMultipart(final ByteArrayBuilder request, int attempt) {
        // A missing URL, an empty body, a zero clock outside mode 11, a cleared running flag or a
        // fifth retry all return null without touching the network.
        if (MyHttpClient.apiUrl == null || attempt > 4 || request.data == null || request.data.length == 0
            || (MyHttpClient.mode != 11 && (0 == MyHttpClient.clock.value))
            || !MyHttpClient.running.get())
            return null;

        MediaType MEDIA_TYPE_OCTET_STREAM;
        try {
            MEDIA_TYPE_OCTET_STREAM = MediaType.get("application/octet-stream");
        } catch (IllegalArgumentException e) {
            // A null media type makes OkHttp send the part without a Content-Type.
            MEDIA_TYPE_OCTET_STREAM = null;
        }
        RequestBody fileBody = RequestBody.create(MEDIA_TYPE_OCTET_STREAM, request.data);
        // A random UUID is used as the multipart boundary, a new one for each call.
        String boundary = UUID.randomUUID().toString();
        MultipartBody requestBody = new MultipartBody.Builder(boundary)
                .setType(MultipartBody.FORM)
                .addFormDataPart("data", "sealed", fileBody)
                .build();

        final URL url = MyHttpClient.apiUrl;
        Request request2 = new Request.Builder()
                .url(url)
                .header("Connection", "close")
                .post(requestBody)
                .build();
        Response response;
        try {
            if (MyHttpClient.httpClient == null) {
                MyHttpClient.httpClient = new OkHttpClient();
            }
            response = MyHttpClient.httpClient.newCall(request2).execute();

            int i; // for error 411
            // Because i is incremented before the comparison, a persistent 411 is retried at most
            // 13 more times.
            for (i = 0; (411 == response.code() && ++i < 14); ) {
                response = MyHttpClient.httpClient.newCall(request2).execute();
            }
        } catch (SSLHandshakeException e) {
            try {
                // After a TLS handshake failure the static URL switches to plain HTTP on port 80,
                // and later calls keep using it.
                MyHttpClient.apiUrl = new URL("http", getHost(), 80, getApiPath());
            } catch (MalformedURLException ee) {
                MyHttpClient.apiUrl = null;  // no more retries
            }
            MyHttpClient.httpClient = null;
            return postMultipart(request, attempt + 1);
        } catch (Exception e) {
            // recreate client
            MyHttpClient.httpClient = null;
            // Any other failure drops the client so the next attempt builds a fresh OkHttpClient.
            return postMultipart(request, attempt + 1);
        }
        // A non-200 status returns null with no retry.
        if (200 != response.code()) {
            response.close();
            return null;
        }
        ResponseBody responseBody = response.body();
        MediaType contentType = responseBody == null ? null : responseBody.contentType();
        final String MIME = "message/x-sealed";
        // toString keeps any parameters, so a type such as "message/x-sealed; charset=utf-8" fails
        // this comparison.
        if (contentType == null || 0 != MIME.compareToIgnoreCase(contentType.toString())) {
            response.close();
            return null;
        }
        if (responseBody == null)
            return null;
        try {
            // The whole body is read into memory; a read failure recreates the client and retries.
            final ByteArrayBuilder buf = new ByteArrayBuilder(responseBody.bytes());
            response.close();
            return buf;
        } catch (Exception e) {
            e.printStackTrace();
            response.close();
            MyHttpClient.httpClient = null;
            return postMultipart(request, attempt + 1);
        }
    }
    public static void reset() {
        MyHttpClient.running.set(false);
        // Zeroing the clock also stops requests in every mode except 11 at the clock checks.
        MyHttpClient.clock.value = 0L;
    }

    /**
     * Runs one request cycle. The state reset at the end happens whether the send succeeds or
     * fails, so nothing is resent.
     */
    @Override
    public final void run() {
        // build encrypted request
        final boolean legacy = !MainActivity.compactView;

        ByteArrayBuilder request = null;
        // Holding the clock's lock makes run calls on different threads take turns over the shared
        // static fields.
        synchronized (MyHttpClient.clock) {
            MyHttpClient.running.set(true);
            if (MyHttpClient.mode == 0 && (0 == MyHttpClient.clock.value)) {
                // nothing to send
                MyHttpClient.mode = 0;
                MyHttpClient.token = null;
                return;
            }

            // A date request is a builder created with 0, the clock as 8 little-endian bytes, and
            // a trailing 1 only when compact view is off.
            if (0 == MyHttpClient.mode) {
                request = new ByteArrayBuilder((byte) 0);
                request.appendBytes(ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(MyHttpClient.clock.value).array());
                if (legacy) {
                    request.append((byte) 1);  // compact = false;
                }
            } else if (8 == MyHttpClient.mode && MyHttpClient.token != null) {
                request = new ByteArrayBuilder((byte) 1);
                request.append(MyHttpClient.mode);
                request.appendBytes(MyHttpClient.token);
                if (legacy) {
                    request.append((byte) 1);  // compact = false;
                }
            } else if (9 == MyHttpClient.mode && MyHttpClient.token != null) {
                request = new ByteArrayBuilder((byte) 1);
                request.append(MyHttpClient.mode);
                request.appendBytes(MyHttpClient.token);
                if (legacy) {
                    request.append((byte) 1);  // compact = false;
                }
            } else if (12 == MyHttpClient.mode && MyHttpClient.token != null) {
                request = new ByteArrayBuilder((byte) 1);
                request.append(MyHttpClient.mode);
                request.appendBytes(MyHttpClient.token);
                if (legacy) {
                    request.append((byte) 1);  // compact = false;
                }
            } else if (11 == MyHttpClient.mode) {
                // Mode 11 carries only the mode byte and a 0, with no token, date or view flag.
                request = new ByteArrayBuilder((byte) 1);
                request.append(MyHttpClient.mode);
                request.append((byte) 0);
            }

            if (request != null) {
                request = MyHttpClient.sendSealed((byte) 2, request, 0);

                // A reset during the send discards the result without notifying the handler.
                if (!MyHttpClient.running.get()) {
                    MyHttpClient.clock.value = 0L;
                    MyHttpClient.mode = 0; //do not try send again
                    MyHttpClient.token = null;
                    return;
                }

                // A null result or a builder without data means the reply failed or could not be
                // opened.
                if (request == null || request.data == null) {
                    // report the failure, or a reply that could not be opened
                    final Bundle b = new Bundle();
                    b.putInt("ERR", 1);
                    final Message msg = this.handler.obtainMessage();
                    msg.setData(b);
                    this.handler.sendMessage(msg);
                } else {
                    final Bundle b = new Bundle();
                    b.putByteArray("DATA", request.data);
                    final Message msg = this.handler.obtainMessage();
                    msg.setData(b);
                    this.handler.sendMessage(msg);
                }
            }

            MyHttpClient.clock.value = 0L;
            MyHttpClient.mode = 0; //do not try send again
            MyHttpClient.token = null;
        }
    }
}
