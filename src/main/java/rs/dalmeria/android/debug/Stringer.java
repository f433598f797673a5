/*
 * Formats an object for logging. A throwable becomes its printStackTrace output, and anything else
 * goes through Arrays.deepToString inside a one-element array, so int[]{1, 2} gives "[[1, 2]]",
 * which is trimmed to "[1, 2]", and null gives "null".
 */
package rs.dalmeria.android.debug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Turns any object into readable text for LogCat: null, arrays (also nested and primitive),
 * collections and records by their toString, and throwables with their stack trace.
 */
class Stringer
{
    static String on(Object object)
    {
        if (object instanceof Throwable) {
            StringWriter writer = new StringWriter();
            ((Throwable) object).printStackTrace(new PrintWriter(writer));
            return writer.toString();
        }
        // Wrapping the object in an array lets deepToString print any array type, and
        // String.valueOf anything else; the outer brackets are then removed.
        String text = Arrays.deepToString(new Object[] { object });
        return text.substring(1, text.length() - 1);
    }
}
