/*
 * Keeps the most recent log entries in a process-wide list capped at 1024. LogCat adds to it,
 * while the output view and Logger read copies. Every public method is synchronized on the class,
 * so put, read, readAsString and truncate never interleave.
 */
package rs.dalmeria.debug;

import java.util.ArrayList;
import java.util.List;

public class Storage
{
    // ------------------------------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------------------------------

    private static final int SIZE = 1024;

    private static final List<LogCatEntry> mList = new ArrayList<>();


    // ------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------

    static synchronized void put(LogCatEntry entry)
    {
        // Makes room for one entry before adding, so the list never exceeds SIZE; at 1024 entries,
        // remove is 1024 + 1 - 1024 = 1, dropping the oldest.
        clean(1);
        mList.add(entry);
    }

    /**
     * Returns a copy of the stored entries, so a caller can iterate it while other threads log.
     */
    public static synchronized List<LogCatEntry> read()
    {
        return new ArrayList<>(mList);
    }

    public static synchronized String readAsString()
    {
        StringBuilder log = new StringBuilder();
        // Calling read here is fine because the same thread already holds the class lock; entries
        // are separated by a blank line.
        List<LogCatEntry> entries = read();
        for (LogCatEntry entry : entries) {
            log.append(entry.toString());
            log.append("\n\n");
        }
        return log.toString();
    }

    public static synchronized void truncate()
    {
        mList.clear();
    }


    // ------------------------------------------------------------------------------------------------
    // Private Methods
    // ------------------------------------------------------------------------------------------------

    private static void clean(int count)
    {
        int len = mList.size();
        // This is zero or negative while there is room, so the loop then removes nothing.
        int remove = len + count - SIZE;
        for (int i = 0; i < remove; i++) {
            try {
                // Removes the oldest entry, at the start of the list.
                mList.remove(0);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
