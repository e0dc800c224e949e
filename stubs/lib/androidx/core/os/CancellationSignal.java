// Stand-in for androidx.core.os.CancellationSignal (served only from Google's Maven repository):
// the flag a caller sets to stop a running download.
package androidx.core.os;

public final class CancellationSignal {
    private volatile boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }
}
