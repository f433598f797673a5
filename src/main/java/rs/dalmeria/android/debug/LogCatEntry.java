/*
 * Serializable record of one message with its level and creation time, so it can travel as an
 * Intent extra; toString joins the level letter, the formatted time and the message.
 */
package rs.dalmeria.android.debug;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class LogCatEntry implements Serializable {
    /**
     * Day and minute are not zero-padded (d, m), while seconds and milliseconds are.
     */
    final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-d H:m:ss.SSS", Locale.US);
    public final Date time;
    public final DebugLevel level;
    public final String message;

    LogCatEntry(DebugLevel level, String message) {
        this.level = level;
        this.message = message;
        this.time = new Date();
    }

    @Override
    public String toString() {
        return level.toChar() + " " + DATE_FORMAT.format(time) + " " + message;
    }
}
