/*
 * Starts background web-service work for a screen and reports results to one ResultListener.
 * startVersionCheck reads the app's own version name and hands it to a VersionCheckTask.
 * startRequest creates a WebServiceTask for the GetWPNew action and keeps it so cancelTask can
 * stop it. The task calls ServiceApi.service, turns the SoapObject reply into model lists through
 * the shared ResponseParser, and passes the list, or a PairHolder holding the error, to the
 * listener. The context is held weakly, so startVersionCheck does nothing once it has been
 * collected.
 */
package tw.org.fennefen.phonereg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import tw.org.fennefen.phonereg.model.AdItem;
import tw.org.fennefen.phonereg.model.DrugRecord;
import tw.org.fennefen.phonereg.model.PairHolder;
import tw.org.fennefen.phonereg.model.TreatmentRecord;
import tw.org.fennefen.phonereg.util.VersionCheckTask;

public final class WebServiceManager {
	/**
	 * Holds no state, so one shared instance serves every task.
	 */
	public static final ResponseParser parser = new ResponseParser(null);
	private final WeakReference<Context> contextRef;
	private final ResultCallbacks.ResultListener callback;
	/**
	 * Most recent task from startRequest; each call replaces it, so cancelTask reaches only the
	 * latest one.
	 */
	private WebServiceManager.WebServiceTask task;

	public WebServiceManager(WeakReference<Context> wContext, ResultCallbacks.ResultListener mView) {
		this.contextRef = wContext;
		this.callback = mView;
	}

	public void startVersionCheck() {
		try {
			Context context = 
				this.contextRef.get();

			if (context != null) {
				String version = null;
				PackageManager manager = context.getPackageManager();

				if (manager != null) {
					PackageInfo 
						packageInfo = manager.getPackageInfo(context.getPackageName(), 0);

					if (packageInfo != null)
						version = packageInfo.versionName;
				}

				// Without a version name no check is started and the listener hears nothing.
				if (version != null) {
					ResultCallbacks.ResultListener
						callback = this.callback;
					String packageName = 
						context.getPackageName();

					new VersionCheckTask(
							callback,
							this.contextRef,
							packageName,
							version
					).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			}
		} catch (Throwable thrown) {
			// getPackageInfo declares the checked NameNotFoundException. sneakyThrow lets it, and
			// any other throwable, leave this method unchanged without a throws clause.
			throw sneakyThrow(thrown);
		}
	}

	public void startRequest(boolean showProgress, Map<String, ? extends Object> params) {
		// Always the GetWPNew action with showDialog set to true; showProgress goes to
		// ContextAsyncTask as its showContext flag.
		WebServiceTask task =
			this.task = new 
				WebServiceTask(
						ServiceApi.ApiAction.GetWPNew,
						this.contextRef, 
						true,
						showProgress,
						this.callback,
						params
				);	

		if (task != null) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String [0]);
		}
	}

	public final void cancelTask() {
		WebServiceTask task = this.task;
		// Only a running task is cancelled, with its thread interrupted; a pending or finished
		// task is left alone.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task = this.task;
			if (task != null) {
				task.cancel(true);

			}
		}

	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates as it is. The
		// RuntimeException return type lets callers write throw sneakyThrow(...) to end a code
		// path.
		throw (T) thrown;
	}

	public static final class ResponseParser {
		/**
		 * Builds DrugRecord items from child objects. Children that aren't SoapObject are skipped,
		 * and drugName is checked against "" first.
		 */
		private final List<DrugRecord> parseDrugs(SoapObject response) {
			List parsed = new ArrayList();

			int count = response.getPropertyCount();

			for (int i = 0; i < count; ++i) {
				Object object = response.getProperty(i);
				SoapObject property = (SoapObject) (!(object instanceof SoapObject) ? null : object);

				if (property != null && !kotlin.jvm.internal.Intrinsics.areEqual(property.getPropertySafelyAsString("drugName", ""), "")) {
					String drugName = property.getPropertySafelyAsString("drugName", "");
					String drugNo = property.getPropertySafelyAsString("DrugNo", "");
					DrugRecord drug = new DrugRecord(drugName, drugNo);
					parsed.add(drug);
				}
			}

			return kotlin.collections.CollectionsKt.toList(parsed);
		}

		/**
		 * Static entry points let WebServiceTask reach the private parsers, with parser as the
		 * receiver.
		 */
		public static final List parseDrugs(ResponseParser receiver, SoapObject response) {
			return receiver.parseDrugs(response);
		}

		/**
		 * Keeps every SoapObject child; a missing field becomes "" instead of failing.
		 */
		private final List<TreatmentRecord> parseTreatments(SoapObject response) {
			List parsed = new ArrayList();
			int count = response.getPropertyCount();
			for (int i = 0; i < count; ++i) {
				Object object = response.getProperty(i);
				SoapObject property = (SoapObject) (!(object instanceof SoapObject) ? null : object);
				if (property != null) {
					String type = property.getPropertySafelyAsString("TreatmentType", "");
					String title = property.getPropertySafelyAsString("TreatmentTitle", "");
					String time = property.getPropertySafelyAsString("TreatmentTime", "");
					String detail = property.getPropertySafelyAsString("TreatmentContent", "");
					String orderNum = property.getPropertySafelyAsString("orderno", "");
					String status = property.getPropertySafelyAsString("Status", "");
					TreatmentRecord record = new 
						TreatmentRecord(type, title, time, detail, orderNum, status);
					parsed.add(record);
				}

			}
			return kotlin.collections.CollectionsKt.toList(parsed);
		}

		public static final List parseTreatments(ResponseParser receiver, SoapObject response) {
			return receiver.parseTreatments(response);
		}

		private final List<AdItem> parseNews(SoapObject response) {
			List parsed = new ArrayList();
			
			int count = response.getPropertyCount();
			for (int i = 0; i < count; ++i) {
				Object object = response.getProperty(i);
				SoapObject property = (SoapObject) (!(object instanceof SoapObject) ? null : object);
				// Only children whose TaxonomyID equals "3" are kept, so every stored taxId is
				// "3".
				if (property != null && kotlin.jvm.internal.Intrinsics.areEqual(property.getPropertySafelyAsString(
						"TaxonomyID",
						""
				), "3")) {
					String title = property.getPropertySafelyAsString("Title", "");
					String date = property.getPropertySafelyAsString("Date", "");
					String uri = property.getPropertySafelyAsString("URL", "");
					String taxId = property.getPropertySafelyAsString("TaxonomyID", "");
					AdItem adItem = new AdItem(title, date, uri, taxId);
					parsed.add(adItem);
				}
			}

			return kotlin.collections.CollectionsKt.toList(parsed);
		}

		public static final List parseNews(ResponseParser receiver, SoapObject response) {
			return receiver.parseNews(response);
		}

		private ResponseParser() {
		}

		public ResponseParser(Object marker) {
			this();
		}
	}

	public static final class WebServiceTask extends ContextAsyncTask<Object> {
		private final Map<String, Object> params;
		private final boolean showDialog;
		private final ResultCallbacks.ResultListener callback;
		private final ServiceApi.ApiAction ws;

		@Override
		protected Object compute(String... strings) {
			// A task cancelled before this check skips the service call and yields null.
			boolean isCancelled = this.isCancelled();
			Object result = null;

			if (isCancelled) {
				return null;
			} else {
				PairHolder 
					data = ServiceApi.service.execute(
							this.ws,
							this.params,
							this.showDialog
					);

				// No reply or no payload leaves the result null. An error becomes a PairHolder
				// holding only the error, which the listener has to tell apart from a list.
				if (data != null) {
					if (data.getError() != null) {
						result = 
							new PairHolder(data.getError(), null);
					} else if (data.getSecond() != null) {
						// GetMedicineSchedule and GetTodayMedicalTreatment share the drug parser.
						// TestWS leaves the result null, and an action with no branch throws
						// NoWhenBranchMatchedException.
						switch (ws) {
							case GetWPNew:
								result = 
									ResponseParser.parseNews(parser, data.getSecond());
								break;
							case GetMedicineSchedule:
							case GetTodayMedicalTreatment:
								result = 
									ResponseParser.parseDrugs(parser, data.getSecond());
								break;
							case GetMedicalTreatment:
								result = 
									ResponseParser.parseTreatments(parser, data.getSecond());
								break;
							case TestWS:
								break;
							default:
								throw new kotlin.NoWhenBranchMatchedException();
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Only GetWPNew, GetMedicineSchedule and GetMedicalTreatment results reach the
			// listener; GetTodayMedicalTreatment and TestWS results stop here.
			switch (this.ws) {
				case GetWPNew:
				case GetMedicineSchedule:
				case GetMedicalTreatment:
					ResultCallbacks.ResultListener
						callback = this.callback;

					if (callback != null) {
						callback.onResult(result);
					}
					break;
				case TestWS:
					System.out.println();
					break;
				default:
					break;
			}
		}

		/**
		 * showDialog is passed to the service call, and showContext to ContextAsyncTask.
		 */
		public WebServiceTask(ServiceApi.ApiAction ws, WeakReference<Context> contextRef, boolean showDialog, boolean showContext, ResultCallbacks.ResultListener callback, Map<String, ? extends Object> params) {
			super(contextRef, showContext);
			this.ws = ws;
			this.showDialog = showDialog;
			this.callback = callback;
			this.params = (Map<String, Object>) params;
		}
	}
}
