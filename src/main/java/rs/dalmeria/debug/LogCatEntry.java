/*
 * Holds one immutable log record: its severity, its assembled message text and the moment it was
 * created. It is Serializable so LogCatNotificationReceiver can carry it as an Intent extra.
 * toString renders it as tag, timestamp and message for text dumps.
 */
package rs.dalmeria.debug;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class LogCatEntry implements Serializable
{
    //region properties
    // ------------------------------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------------------------------

    /**
     * The formatter used print out the timestamp
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-d H:m:ss.SSS", Locale.getDefault());

    public final DebugLevel level;

    public final String message;

    public final Date time;
    //endregion


    //region main methods
    // ------------------------------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------------------------------

    LogCatEntry(DebugLevel level, String message)
    {
        this.level = level;
        this.message = message;
        // The timestamp is taken here, so it records when the entry was built, not when it is
        // later shown or printed.
        this.time = new Date();
    }
    //endregion



    //region main methods
    // ------------------------------------------------------------------------------------------------
    // LogCatEntry Methods
    // ------------------------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        // For an ERROR entry this yields the letter E, a space, the formatted time, a space, then
        // the message.
        return level.toChar()+" "+dateFormat.format(time)+" "+message;
    }
    //endregion
}
