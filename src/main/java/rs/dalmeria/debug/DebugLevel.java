/*
 * Ranks log severities by ordinal, from ASSERT as 0 to ABSOLUTE as 6, and gives each a one-letter
 * tag.
 */
package rs.dalmeria.debug;

public enum DebugLevel
{
    ASSERT,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    VERBOSE,
    ABSOLUTE;

    public static DebugLevel fromLevel(int level) {
        return DebugLevel.values()[level];
    }

    public int toInteger() {
        return ordinal();
    }

    public String toChar() {
        return this != ABSOLUTE ? ("" + this.toString().charAt(0)).toUpperCase() : "X";
    }
}
