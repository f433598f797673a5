package rs.dalmeria.android.timer;

/**
 * Timer utility class. To generate a remaining time to timeout simply create an instance and invoke the
 * remaining() method. In other words, t = new Timer(); t.remaining(DEFAULT_TIMEOUT);. That's it.
 * In milliseconds.
 *
 * Note: There is a small chance that elapsed may be negative, when the system time changes while the instance is
 * being used.
 */
public class Timer
{

    /**
     * Start time is taken from the wall clock when the instance is built, so a clock change
     * afterwards shifts every later reading.
     */
    private final long mStarted = now();

    public static long now() { return System.currentTimeMillis(); }

    /**
     * Provides the amount of remaining miliseconds before timeout happens
     *
     * @param timeout The default timeout in milliseconds.
     * @return The amount of milliseconds remaing before timeout. Does not go negative.
     */
    public long remaining(int timeout)
    {
        // Clamped at zero. With timeout 5000: elapsed 1200 gives 3800, elapsed 6000 gives 0. A
        // negative elapsed makes the result larger than timeout.
        return Math.max(0, timeout - elapsed());
    }

    /**
     * Provides the elapsed time, since the timer instance was generated. The result can be negative
     *
     * @return Elapsed amount of milliseconds
     */
    public long elapsed()
    {
        return System.currentTimeMillis() - mStarted;
    }

}
