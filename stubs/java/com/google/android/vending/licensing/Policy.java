// Stand-in for the licence library, whose licence server can't be had here: it always refuses.
package com.google.android.vending.licensing;

/** Decides on the licence server's answers; the stand-in checker asks none. */
public interface Policy {
}
