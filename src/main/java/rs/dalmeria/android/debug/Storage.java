package rs.dalmeria.android.debug;

import java.util.ArrayList;
import java.util.List;

public class Storage {

    /**
     * Maximum number of entries kept.
     */
    private static final int SIZE = 1024;

    private static final List<LogCatEntry> mList = new ArrayList<LogCatEntry>();

    static void put(LogCatEntry entry) {
        // Makes room for one entry before it is added.
        clean(1);
        mList.add(entry);
    }

    /**
     * Returns the backing list itself, so callers see later changes.
     */
    public static List<LogCatEntry> read() {
        return mList;
    }

    public static String readAsString() {
        StringBuilder log = new StringBuilder();
        List<LogCatEntry> entries = Storage.read();

        for (LogCatEntry entry : entries) {
            log.append(entry.toString());
            log.append("\n\n");
        }

        return log.toString();
    }

    public static void truncate() {
        mList.clear();
    }

    private static void clean(int expandBy) {
        // Number to drop: 1024 stored plus 1 new gives 1. Entries are removed from the end of the
        // list.
        int len = mList.size(),
                remove = (len + expandBy) - SIZE;

        for (int i = 0; i < remove; ++i) {
            try {
                // Errors during removal are ignored.
                mList.remove(len - 1 - i);
            } catch (Exception exception) {
            }
        }
    }
}
