/*
 * Stand-in for android.device.MagManager, the onboard terminal's magnetic stripe reader (part of
 * the terminal's system image). It reads the cards swiped through com.garsatix.kernel.CardSlots.
 */
package android.device;

import com.garsatix.kernel.CardSlots;
import com.garsatix.kernel.TestCard;

public class MagManager {
    private TestCard swiped;

    public MagManager() {
    }

    public int open() {
        return 0;
    }

    public int close() {
        return 0;
    }

    /** 0 when a swiped card waits to be read, non-zero otherwise. */
    public int checkCard() {
        if (swiped == null) {
            swiped = CardSlots.nextSwipe();
        }
        return swiped != null ? 0 : -1;
    }

    /**
     * Writes the three tracks of the last swipe, each as status byte, length byte and ASCII track,
     * and returns the total length (0 when no card was swiped).
     */
    public int getAllStripInfo(byte[] buf) {
        if (swiped == null) {
            return 0;
        }
        int pos = 0;
        for (String track : new String[]{swiped.track1(), swiped.track2(), ""}) {
            byte[] t = track.getBytes();
            buf[pos++] = 0;
            buf[pos++] = (byte) t.length;
            System.arraycopy(t, 0, buf, pos, t.length);
            pos += t.length;
        }
        swiped = null;
        return pos;
    }
}
