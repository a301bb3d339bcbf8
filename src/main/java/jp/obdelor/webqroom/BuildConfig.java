package jp.obdelor.webqroom;

/**
 * Build flags of the shell; DEBUG turns on the debug logging of the bridge commands.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
