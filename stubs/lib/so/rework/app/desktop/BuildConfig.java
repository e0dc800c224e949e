// Stand-in for the host app's generated BuildConfig: only the constant this library reads.
package so.rework.app.desktop;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
