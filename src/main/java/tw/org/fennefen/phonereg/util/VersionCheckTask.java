package tw.org.fennefen.phonereg.util;

import android.content.Context;
import android.os.AsyncTask;

import b.b.b.Intrinsics;

import java.lang.ref.WeakReference;

import org.a.c_2;

import tw.org.fennefen.phonereg.ResultCallbacks;
import tw.org.fennefen.phonereg.util.callback.AppPreferences;

/**
 * Looks for a store version string that sorts after oldVersion and, when one is found, may tell
 * the view to show the update prompt.
 */
public final class VersionCheckTask extends AsyncTask {
    
    private final ResultCallbacks.ResultListener view;
    private final WeakReference<Context> context;
    private final String packageName;
    private final String oldVersion;

    public VersionCheckTask(ResultCallbacks.ResultListener iView, WeakReference<Context> wContext, String packageName, String oldVersion) {
        Intrinsics.b(iView, "iView");
        Intrinsics.b(wContext, "wContext");
        Intrinsics.b(packageName, "packageName");
        Intrinsics.b(oldVersion, "oldVersion");
        this.view = iView;
        this.context = wContext;
        this.packageName = packageName;
        this.oldVersion = oldVersion;
    }

    /**
     * True only for a non-empty version that sorts after oldVersion by plain string comparison,
     * e.g. "2.0" over "1.9".
     */
    private final boolean isNewerVersion(String version) {
        if (version != null && version.length() > 0 && version.compareTo(this.oldVersion) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs off the main thread. Any exception leaves the result false, including fewer than eight
     * matched nodes.
     */
    protected Boolean checkVersion(Void... params) {
        Intrinsics.b(params, "params");
        Boolean isFindVersion = false;
        try {
            org.jsoup.nodes.Document document = c_2
                    .a("https://play.google.com/store/apps/details?id=" + this.packageName + "&hl=it")
                    .a(30000)
                    .b("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .c("http://www.google.com")
                    .a();
            if (document != null) {
                document.e(".hAyfc .htlgb");
                String newVersion = document.e(".hAyfc .htlgb").get(7).z();
                isFindVersion = this.isNewerVersion(newVersion);
            }
        } catch (Exception e) {
        }
        return isFindVersion;
    }

    /**
     * The prompt fires at most once per window, because saving flag 1 makes shouldShowUpdateDialog
     * false until five days pass.
     */
    protected void handleResult(Boolean isFindVersion) {
        super.onPostExecute(isFindVersion);
        if (isFindVersion != null && Intrinsics.a(isFindVersion, Boolean.valueOf(true))) {
            Boolean isShowDialog = AppPreferences.getInstance(this.context.get()).shouldShowUpdateDialog();
            Intrinsics.a(isShowDialog, "SharedPreferencesHelper.\u2026()).showAppUpdateDialog()");
            if (isShowDialog) {
                AppPreferences.getInstance(this.context.get()).saveUpdateFlag(1);
                this.view.onFinished(true);
            }
        }
    }

    @Override
    public Object doInBackground(Object[] params) {
        return this.checkVersion((Void[]) params);
    }

    @Override
    public void onPostExecute(Object result) {
        this.handleResult((Boolean) result);
    }
}
