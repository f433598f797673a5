package rs.dalmeria.android.debug;

import java.util.ArrayList;
import java.util.List;

public class Storage {

    /**
     * Maximum number of entries kept.
     */
    private static final int SIZE = 1024;

    private static final List<LogCatEntry> mList = new ArrayList<LogCatEntry>();

    static synchronized void put(LogCatEntry entry) {
        // Makes room for one entry before it is added.
        clean(1);
        mList.add(entry);
    }

    /**
     * Returns a copy of the stored entries, so a caller can iterate it while other threads log.
     */
    public static synchronized List<LogCatEntry> read() {
        return new ArrayList<LogCatEntry>(mList);
    }

    public static synchronized String readAsString() {
        StringBuilder log = new StringBuilder();
        List<LogCatEntry> entries = Storage.read();

        for (LogCatEntry entry : entries) {
            log.append(entry.toString());
            log.append("\n\n");
        }

        return log.toString();
    }

    public static synchronized void truncate() {
        mList.clear();
    }

    private static void clean(int expandBy) {
        // Number to drop: 1024 stored plus 1 new gives 1. The oldest entries, at the start of the
        // list, are removed.
        int len = mList.size(),
                remove = (len + expandBy) - SIZE;

        for (int i = 0; i < remove; ++i) {
            try {
                // Errors during removal are ignored.
                mList.remove(0);
            } catch (Exception exception) {
            }
        }
    }
}
