package minevo.informatica.rankit.util;

/**
 * Logging facade whose calls are all no-ops
 */
public class Log {
    private Log() {
    }

    /**
     * Verbose.
     *
     * @param tag     the tag
     * @param message the message
     */
    public static void v(String tag, String message) {
    }

    /**
     * Error.
     *
     * @param tag     the tag
     * @param message the message
     */
    public static void e(String tag, String message) {
    }

    /**
     * Information.
     *
     * @param tag     the tag
     * @param message the message
     */
    public static void i(String tag, String message) {
    }
}
