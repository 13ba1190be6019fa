/*
 * Checks two native-backed helpers: MainActivity.getTimeEvent decoding a buffer's event block, and
 * SealClient's key pair opening a libsodium sealed box it sealed.
 */
package ru.evrinor.evrinor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsodium.jni.SodiumJNI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeTest extends AppTestBase {
    @Test
    public void getTimeEventDecodesTheEventBlockAcrossMidnight() {
        // An event at 23:30:05 on 29 February 1980, with 1805 seconds before it and 3600 after,
        // spans 23:00:00 to 00:30:05 on 1 March: 5405 seconds that cross the leap day's end.
        byte[] raw = buffer(new PackedDate(1980, 2, 29, 23, 30, 5), 1805, 3600);
        TimeEvent e = activity.getTimeEvent(raw, 166);
        assertEquals(3600, e.HourDelta);
        assertEquals(5405, e.Duration);
        assertFalse(e.evDiffers(new TimeEvent(1980, 2, 29, 23, 0, 0, 1980, 3, 1, 0, 30, 5, 1980, 2, 29, 23, 30, 5, 0, 0)));
        assertArrayEquals(new int[] {1980, 2, 29, 23, 0, 0, 1980, 3, 1, 0, 30, 5},
                new int[] {e.StartYear, e.StartMonth, e.StartDay, e.StartHour, e.StartMinute, e.StartSecond,
                        e.FinYear, e.FinMonth, e.FinDay, e.FinHour, e.FinMinute, e.FinSecond});
        // A 183-byte buffer, one byte short of the 184 that buffer builds, yields null.
        assertNull(activity.getTimeEvent(new byte[183], 166));
    }

    @Test
    public void maskedSealKeysUnmaskToAWorkingPair() {
        SealClient client = new SealClient();
        byte[] message = {1, 2, 3, 4};
        // A libsodium sealed box is 48 bytes longer than its message: a 32-byte ephemeral public
        // key plus a 16-byte tag.
        byte[] sealed = new byte[message.length + 48];
        byte[] opened = new byte[message.length];
        SodiumJNI.crypto_box_seal(sealed, message, message.length, client.sealPublicKey);
        assertEquals(0, SodiumJNI.crypto_box_seal_open(opened, sealed, sealed.length, client.sealPublicKey, client.sealSecretKey));
        assertArrayEquals(message, opened);
    }
}
