/*
 * Shows and dismisses an indeterminate loading dialog through one process-wide instance that
 * Companion.getInstance creates on first use. show and hide act only while the weak reference
 * still yields an Activity. hide dismisses the dialog stored by the latest show, and only if it is
 * still showing.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import kotlin.LazyKt;

import java.lang.ref.WeakReference;

public final class ProgressHelper {
	private ProgressDialog progressDialog;

	private ProgressHelper() {}

	public ProgressHelper(Object marker) {
		this();
	}

	public final void show(WeakReference<Context> mContext) {
		Object next = mContext.get();
		Activity context = null;

		if (next instanceof Activity)
		{
			context = (Activity) next;
		}

		if (context != null) {
			// Empty title, the loading string as the message, indeterminate spinner.
			this.progressDialog = ProgressDialog.show(
					context,
					"",
					context.getString(R.string.loading),
					true
			);
		}
	}

	public final void hide(WeakReference<Context> mContext) {
		Object next = mContext.get();
		Activity context = null;

		if (next instanceof Activity)
		{
			context = (Activity) next;
		}

		if (context != null) {
			ProgressDialog dialog = this.progressDialog;

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	public static final class Companion {
		public final ProgressHelper getInstance() {
			return (ProgressHelper) ProgressHelper.instance.getValue();
		}

		private Companion() {
		}

		public Companion(Object marker) {
			this();
		}
	}

	// lazily created shared instance
	private static final kotlin.Lazy instance;
	public static final Companion Companion;


	static
	{
		Companion = new Companion(null);
		// SYNCHRONIZED lazy runs InstanceFactory once under a lock on the first getValue, so
		// concurrent first callers share one ProgressHelper.
		instance = LazyKt.lazy(kotlin.LazyThreadSafetyMode.SYNCHRONIZED, InstanceFactory.INSTANCE);
	}
}
