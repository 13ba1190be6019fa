/*
 * Holds the client's key state for the sealed protocol. The constructor unmasks a fixed seal
 * keypair from native code. rekey unmasks the server key, creates a new 16-byte client id and
 * keypair, precomputes the shared key and marks the handshake as not done. open tries a box under
 * the shared key first, then a sealed box under the current keypair, then one under the fixed seal
 * keypair. The last plaintext byte is the mode: mode 3 replaces the server key and mode 5 triggers
 * rekey.
 */
package ru.evrinor.evrinor;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.libsodium.jni.SodiumJNI;

public class SealClient {
    public final byte[] sealPublicKey;
    public final byte[] sealSecretKey;
    public byte[] secretKey; // private key
    public byte[] sharedKey; // afternm key precalculated with server public key
    public byte[] clientId;
    public byte[] sessionToken;
    public byte[] publicKey; // public key, sent to the server
    public byte[] serverKey;
    public boolean handshaken;
    public int rekeyCounter;
    public SealClient() {
        final byte[] key = getSealPublicKey();
        // Negates each of the first 32 bytes whose bit is set in the constant; the key arrays must
        // hold at least 32 bytes.
        for (int i = 0; i < 32; ++i)
            if (1 == ((460365241 >> i) & 1))
                key[i] = (byte)-key[i];
        this.sealPublicKey = key;

        final byte[] key2 = getSealSecretKey();
        for (int i = 0; i < 32; ++i)
            if (1 == ((1848396096 >> i) & 1))
                key2[i] = (byte)-key2[i];
        this.sealSecretKey = key2;

        this.sessionToken = null;
        // rekey leaves handshaken false, so the first sendSealed call performs a handshake.
        this.rekey(); // initial key
    }
    public native byte[] getServerKey();  // masked server public key
    public native byte[] getSealPublicKey();  // masked seal public key
    public native byte[] getSealSecretKey();  // masked seal secret key
    public final void rekey() {
        final byte[] serverPublicKey = this.getServerKey();  // server public key
        for (int i = 0; i < 32; ++i)
            if (1 == ((1461907806 >> i) & 1))
                serverPublicKey[i] = (byte)-serverPublicKey[i];
        this.serverKey = serverPublicKey;

        // The client id is the random UUID written as 16 big-endian bytes.
        final UUID clientUuid = UUID.randomUUID();
        final ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(clientUuid.getMostSignificantBits());
        bb.putLong(clientUuid.getLeastSignificantBits());
        this.clientId = bb.array();

        // key exchange protocol
        this.publicKey = new byte[32];
        this.secretKey = new byte[32];
        this.sharedKey = new byte[32];

        SodiumJNI.crypto_box_keypair(this.publicKey, this.secretKey);
        // Precomputing the shared key lets box messages be opened with the afternm calls alone.
        SodiumJNI.crypto_box_beforenm(this.sharedKey, this.serverKey, this.secretKey);
        this.handshaken = false;
        this.rekeyCounter = 0;
        this.sessionToken = null;
    }
    public final ByteArrayBuilder open(ByteArrayBuilder encrypted) {
        final ByteArrayBuilder decrypted = new ByteArrayBuilder();
        // A box needs 16 bytes of tag and a 24-byte nonce, so a 41-byte reply holds 1 byte of
        // plaintext and anything of 40 bytes or less returns an empty builder.
        int buflen = encrypted.length() - 16 - 24;
        if (buflen <= 0) {
            return decrypted;
        }
        decrypted.setCapacity(buflen);

        byte[] nonce = new byte[24];
        System.arraycopy(encrypted.data, encrypted.length() - 24, nonce, 0, nonce.length);

        // Everything except the trailing nonce is ciphertext.
        if (0 != SodiumJNI.crypto_box_open_easy_afternm(
                decrypted.data,
                encrypted.data, encrypted.length() - nonce.length,
                nonce,
                this.sharedKey
        )) {
            // not a box message: try the sealed forms
            buflen = encrypted.length() - 48;
            // A sealed box adds 48 bytes of overhead; a reply of 48 bytes or less is returned
            // empty.
            if (buflen <= 0) {
                decrypted.clear();
                return decrypted;
            }
            decrypted.setCapacity(buflen);
            // Handshake replies are sealed to the session keypair from rekey.
            if (0 != SodiumJNI.crypto_box_seal_open(
                    decrypted.data,
                    encrypted.data, encrypted.length(),
                    this.publicKey,
                    this.secretKey
            )) {
                // A message that opens with the fixed seal keypair is returned only when its mode
                // is 4; any other result comes back cleared.
                if (0 == SodiumJNI.crypto_box_seal_open(
                        decrypted.data,
                        encrypted.data, encrypted.length(),
                        this.sealPublicKey,
                        this.sealSecretKey
                )) {
                    decrypted.mode = decrypted.data[decrypted.length() - 1];
                    if (4 == decrypted.mode) {
                        return decrypted;
                    }
                }
                // opened by neither sealed form, or not a new-handshake request: nothing is returned
                decrypted.clear();
                return decrypted;
            }
        }
        decrypted.mode = decrypted.data[decrypted.length() - 1];
        // In mode 3, the 32 bytes before the mode byte hold the new server key. For a 50-byte
        // plaintext, the payload left is 17 bytes.
        if (3 == decrypted.mode) {
            System.arraycopy(
                    decrypted.data,
                    decrypted.length() - 32 - 1,
                    this.serverKey,
                    0, 32
            );
            // re-generate shared key with the new server key
            SodiumJNI.crypto_box_beforenm(this.sharedKey, this.serverKey, this.secretKey);
            if (null != decrypted.data) {
                buflen =  decrypted.data.length - 32 - 1;
                if (buflen < 0)
                    buflen = 0;
                decrypted.setCapacity(buflen);
            }
        } else {
            if (null != decrypted.data) {
                // Other modes lose only the trailing mode byte.
                buflen = decrypted.data.length - 1;
                if (buflen < 0)
                    buflen = 0;
                decrypted.setCapacity(buflen);
            }
        }
        if (5 == decrypted.mode) {
            // Mode 5 starts a new session, so the next send handshakes again.
            rekey();
        }

        // The encrypted input is cleared by this method, so callers must not reuse it.
        encrypted.clear();
        return decrypted;
    }
}
