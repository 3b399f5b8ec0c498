/*
 * Runs a subclass's compute on a background thread with string arguments. doInBackground hands the
 * arguments to executeTask, which turns an already cancelled task or a thrown exception into a
 * null result. When trackTask is set, the shared ProgressHelper is shown before the work. It is
 * hidden afterwards on both the finished and the cancelled path, using the same weak context
 * reference.
 */
package tw.org.fennefen.phonereg;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public abstract class ContextAsyncTask<T> extends AsyncTask<String, Void, Object> {
    private final WeakReference<Context> mContext;
    private final boolean trackTask;

    public ContextAsyncTask(WeakReference<Context> mContext, boolean trackTask) {
        this.mContext = mContext;
        this.trackTask = trackTask;
    }

    protected abstract T compute(String... strings);

    protected Object executeTask(String... strings) {
        if (this.isCancelled()) {
            return null;
        }
        try {
            // compute receives a copy of the array, so it cannot change the caller's arguments. A
            // null result can mean cancelled, failed, or compute itself returned null.
            return this.compute(Arrays.copyOf(strings, strings.length));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object doInBackground(String... strings) {
        return executeTask(strings);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.trackTask) {
            ProgressHelper.Companion.getInstance().show(this.mContext);
        }

    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (this.trackTask) {
            ProgressHelper.Companion.getInstance().hide(this.mContext);
        }

    }

    @Override
    protected void onCancelled(Object o) {
        super.onCancelled(o);
        if (this.trackTask) {
            ProgressHelper.Companion.getInstance().hide(this.mContext);
        }
    }
}
