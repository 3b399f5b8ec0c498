package tw.org.fennefen.phonereg;

import java.net.SocketTimeoutException;
import java.util.Map;

import org.b.a.j;

import tw.org.fennefen.phonereg.model.ErrorRecord;
import tw.org.fennefen.phonereg.model.PairHolder;

/**
 * The PIT service calls WebServiceManager's tasks make. execute blocks, so call it off the UI
 * thread.
 */
public final class ServiceApi {
	public static final ServiceApi service = new ServiceApi();

	public enum ApiAction {
		GetWPNew, GetMedicineSchedule, GetTodayMedicalTreatment, GetMedicalTreatment, TestWS
	}

	private ServiceApi() {
	}

	/**
	 * Calls the method named like the action with Account/Password and the given parameters.
	 * Returns the node whose children are the reply's table rows (an empty diffgram gives a node
	 * without children), or only an ErrorRecord when the call fails. The waiting dialog is the
	 * calling task's, so showDialog is not used here.
	 */
	public PairHolder execute(ApiAction action, Map<String, Object> params, boolean showDialog) {
		final j request = new j("http://tempuri.org/", action.name());
		String url = PhoneRegService.ServiceUrl.O.getUrl();

		request.c("Account", PhoneRegService.ServiceUrl.O.getAccount());
		request.c("Password", PhoneRegService.ServiceUrl.O.getPassword());
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				request.c(param.getKey(), param.getValue());
			}
		}

		final org.b.a.l envelope = new org.b.a.l(110);
		envelope.p = true;
		envelope.a(request);
		final org.b.b.b_2 androidHttpTransport = new org.b.b.b_2(url);

		try {
			androidHttpTransport.a("http://tempuri.org/" + action.name(), envelope);

			final j response = (j) envelope.a;
			j tableNode = (j) ((j) response.a_(0)).a_(1);
			if (tableNode.b() == 0) return new PairHolder(null, tableNode);

			return new PairHolder(null, (j) tableNode.a_(0));
		} catch (SocketTimeoutException e) {
			return new PairHolder(new ErrorRecord("System Error" + "\n" + e.toString(), "Err03"), null);
		} catch (Exception e) {
			e.printStackTrace();
			return new PairHolder(new ErrorRecord("System Error" + "\n" + e.toString(), "Err02"), null);
		}
	}
}
