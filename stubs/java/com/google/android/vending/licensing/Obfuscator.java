// Stand-in for the licence library, whose licence server can't be had here: it always refuses.
package com.google.android.vending.licensing;

/** Obfuscates the policy's stored values. */
public interface Obfuscator {
}
