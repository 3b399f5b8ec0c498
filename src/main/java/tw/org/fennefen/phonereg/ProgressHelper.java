package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import b.c_2;

import java.lang.ref.WeakReference;

/**
 * Shows and hides a single loading dialog. The shared instance comes from Companion.getInstance().
 */
public final class ProgressHelper {
	private ProgressDialog progressDialog;

	private ProgressHelper() {}

	public ProgressHelper(b.b.b.e marker) {
		this();
	}

	/**
	 * Does nothing if the reference is cleared or isn't an Activity. The dialog has an empty title
	 * and an indeterminate spinner.
	 */
	public final void show(WeakReference<Context> mContext) {
		Object next = mContext.get();
		Activity context = null;

		if (next instanceof Activity)
		{
			context = (Activity) next;
		}

		if (context != null) {
			this.progressDialog = ProgressDialog.show(
					(Context)context,
					"",
					context.getString(R.string.loading),
					true
			);
		}
	}

	/**
	 * Dismisses only while the Activity is still reachable and the dialog is showing.
	 */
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
		static final b.c.d[] properties = {
				(b.c.d) b.b.b.l.a(new b.b.b.k(b.b.b.l.a(Companion.class), "instance",
						"getInstance()Ltw/org/fennefen/phonereg/MyProgress;"))
		};

		public final ProgressHelper getInstance() {
			b.b_2 lazyInstance = ProgressHelper.instance;
			b.c.d property = properties[0];
			return (ProgressHelper) lazyInstance.a();
		}

		private Companion() {
		}

		public Companion(b.b.b.e marker) {
			this();
		}
	}

	// lazily created shared instance
	private static final b.b_2 instance;
	public static final Companion Companion;


	static
	{
		Companion = new Companion(null);
		// InstanceFactory supplies the instance, with synchronized access requested.
		instance = c_2.a(b.g.SYNCHRONIZED, (b.b.a.a_2) InstanceFactory.INSTANCE);
	}
}
