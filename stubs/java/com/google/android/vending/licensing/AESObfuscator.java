// Stand-in for the licence library, whose licence server can't be had here: it always refuses.
package com.google.android.vending.licensing;

/** The obfuscator keyed by the app's salt, package and device id; the stand-in stores nothing. */
public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
