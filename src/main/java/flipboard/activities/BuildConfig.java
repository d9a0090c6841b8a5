package flipboard.activities;

/**
 * What the build says of itself; this is a debug build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
