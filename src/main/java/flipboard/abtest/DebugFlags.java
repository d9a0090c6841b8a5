/*
 * Holds one process-wide static switch, enabled, which starts out false.
 */
package flipboard.abtest;

public final class DebugFlags {
    public static boolean enabled;
}
