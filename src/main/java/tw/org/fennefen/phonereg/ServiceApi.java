/*
 * Sends one SOAP 1.1 request per call to the URL held by PhoneRegService.ServiceUrl.O and turns
 * the reply into a PairHolder. execute builds the request from the action's name, the account, the
 * password and the caller's parameters, and posts it over HttpTransportSE. It then walks the reply
 * down to its table rows. Every failure is caught and returned as an ErrorRecord instead of
 * thrown, whether it comes from the network or from a reply of an unexpected shape. ServiceUrl.O
 * is read again on every call, so a changed URL or account applies to the next request.
 */
package tw.org.fennefen.phonereg;

import java.net.SocketTimeoutException;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import tw.org.fennefen.phonereg.model.ErrorRecord;
import tw.org.fennefen.phonereg.model.PairHolder;

/**
 * The PIT service calls WebServiceManager's tasks make. execute blocks, so call it off the UI
 * thread.
 */
public final class ServiceApi {
	/**
	 * The only instance, since the constructor is private; execute works on locals alone, so calls
	 * from several tasks do not interfere through this object.
	 */
	public static final ServiceApi service = new ServiceApi();

	/**
	 * Each constant's name is sent both as the SOAP method name and as the tail of the SOAPAction,
	 * so renaming a constant changes which remote method is called.
	 */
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
		final SoapObject request = new SoapObject("http://tempuri.org/", action.name());
		String url = PhoneRegService.ServiceUrl.O.getUrl();

		// Account and Password are added before the caller's parameters, so they always lead the
		// request body.
		request.addProperty("Account", PhoneRegService.ServiceUrl.O.getAccount());
		request.addProperty("Password", PhoneRegService.ServiceUrl.O.getPassword());
		// A null map sends only the credentials; otherwise entries go in the map's iteration
		// order, which a LinkedHashMap keeps as inserted.
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				request.addProperty(param.getKey(), param.getValue());
			}
		}

		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// With dotNet set, ksoap2 encodes the body in the form an ASP.NET web service expects.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);

		try {
			// The SOAPAction is the same namespace plus method name that the request object was
			// built with; the two must agree.
			androidHttpTransport.call("http://tempuri.org/" + action.name(), envelope);

			final SoapObject response = (SoapObject) envelope.bodyIn;
			// The body's first property holds the result, and its second child (index 1) is taken
			// as the table node; a reply with fewer children throws here and ends as Err02 below.
			SoapObject tableNode = (SoapObject) ((SoapObject) response.getProperty(0)).getProperty(1);
			// An empty table is returned as the node itself, so the caller gets a non-null node
			// with zero children rather than an error.
			if (tableNode.getPropertyCount() == 0) return new PairHolder(null, tableNode);

			// Otherwise the first child of the table node is handed back.
			return new PairHolder(null, (SoapObject) tableNode.getProperty(0));
		} catch (SocketTimeoutException e) {
			// A timeout becomes Err03 without a printed trace; the message is "System Error", a
			// line break, then the exception's text.
			return new PairHolder(new ErrorRecord("System Error" + "\n" + e.toString(), "Err03"), null);
		} catch (Exception e) {
			e.printStackTrace();
			// Anything else becomes Err02 after its trace is printed, including a
			// ClassCastException from a reply of another shape.
			return new PairHolder(new ErrorRecord("System Error" + "\n" + e.toString(), "Err02"), null);
		}
	}
}
