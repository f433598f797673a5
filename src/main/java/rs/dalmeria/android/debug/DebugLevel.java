/*
 * Log severities whose ordinals, ASSERT 0 to ABSOLUTE 6, LogCat compares against its configured
 * level.
 */
package rs.dalmeria.android.debug;

public enum  DebugLevel {
    ASSERT, ERROR, WARNING, INFO, DEBUG, VERBOSE, ABSOLUTE;

    public static DebugLevel fromLevel(int level) {
        return DebugLevel.values()[level];
    }

    public int toInteger() {
        return ordinal();
    }

    /**
     * ABSOLUTE shows as X; every other level shows its first letter.
     */
    public String toChar() {
        return this != ABSOLUTE ? ((this.toString().charAt(0) + "").toUpperCase()) : "X";
    }


}
