/*
 * Fetches the app's store page in the background with Jsoup, reads a version string from it and
 * compares it with the installed one. doInBackground and onPostExecute only cast and forward to
 * checkVersion and handleResult. On the main thread, a newer version leads to the update-dialog
 * check. The view hears only of a newer version that is due to be shown; every other outcome stays
 * silent.
 */
package tw.org.fennefen.phonereg.util;

import android.content.Context;
import android.os.AsyncTask;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

import org.jsoup.Jsoup;

import tw.org.fennefen.phonereg.ResultCallbacks;
import tw.org.fennefen.phonereg.util.callback.AppPreferences;

public final class VersionCheckTask extends AsyncTask {
    
    private final ResultCallbacks.ResultListener view;
    private final WeakReference<Context> context;
    private final String packageName;
    private final String oldVersion;

    public VersionCheckTask(ResultCallbacks.ResultListener iView, WeakReference<Context> wContext, String packageName, String oldVersion) {
        Intrinsics.checkParameterIsNotNull(iView, "iView");
        Intrinsics.checkParameterIsNotNull(wContext, "wContext");
        Intrinsics.checkParameterIsNotNull(packageName, "packageName");
        Intrinsics.checkParameterIsNotNull(oldVersion, "oldVersion");
        this.view = iView;
        this.context = wContext;
        this.packageName = packageName;
        this.oldVersion = oldVersion;
    }

    private final boolean isNewerVersion(String version) {
        // Compares as plain Strings, character by character, so "2.1" beats "2.0"; null, empty or
        // equal strings give false.
        if (version != null && version.length() > 0 && version.compareTo(this.oldVersion) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Every failure is caught and leaves false, from a network timeout after 30 s to a page with
     * fewer than eight matches for the selector, where get(7) throws.
     */
    protected Boolean checkVersion(Void... params) {
        Intrinsics.checkParameterIsNotNull(params, "params");
        Boolean isFindVersion = false;
        try {
            org.jsoup.nodes.Document document = Jsoup
                    .connect("https://play.google.com/store/apps/details?id=" + this.packageName + "&hl=it")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get();
            if (document != null) {
                document.select(".hAyfc .htlgb");
                String newVersion = document.select(".hAyfc .htlgb").get(7).text();
                isFindVersion = this.isNewerVersion(newVersion);
            }
        } catch (Exception e) {
        }
        return isFindVersion;
    }

    protected void handleResult(Boolean isFindVersion) {
        super.onPostExecute(isFindVersion);
        // Only a true result goes on; null or false ends here.
        if (isFindVersion != null && Intrinsics.areEqual(isFindVersion, Boolean.valueOf(true))) {
            Boolean isShowDialog = AppPreferences.getInstance(this.context.get()).shouldShowUpdateDialog();
            Intrinsics.checkExpressionValueIsNotNull(isShowDialog, "SharedPreferencesHelper.\u2026()).showAppUpdateDialog()");
            if (isShowDialog) {
                // The flag 1 and a fresh timestamp are saved before notifying, so
                // shouldShowUpdateDialog answers false until RegUtils.daysBetween reaches 5.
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
