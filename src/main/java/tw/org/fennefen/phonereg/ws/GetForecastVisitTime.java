/*
 * Builds a WSGetForecastVT SOAP call from the account and password of ServiceUrl.M and the zone,
 * visit date, section, room and view number of a RegQueryParams, then sends it to that service's
 * URL. The first row of the reply supplies a message index and a forecast time. getEstimateMessage
 * turns those into text, so it only has meaning after onResponse has run.
 */
package tw.org.fennefen.phonereg.ws;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.serialization.SoapObject;

import tw.org.fennefen.phonereg.PhoneRegService.ServiceUrl;
import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.model.RegQueryParams;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

public class GetForecastVisitTime extends SoapRequestBase
{
	private ServiceUrl service = ServiceUrl.M;
	private int messageIndex;
	private String forecastTime;
	private Context context;
	public GetForecastVisitTime(Context _context, RegQueryParams _qp, Handler _handler)
	{
		super(_context,"WSGetForecastVT",_handler);
		context = _context;
		soapRequest.addProperty("Account", service.getAccount());
		soapRequest.addProperty("Password", service.getPassword());
		soapRequest.addProperty("Zone", _qp.getZone());
		soapRequest.addProperty("VisitDate", _qp.getVisitDate());
    	soapRequest.addProperty("VisitSction", _qp.getVisitSection());
    	soapRequest.addProperty("RoomNo", _qp.getRoomNo());
    	soapRequest.addProperty("ViewNo", _qp.getViewNo());
	}
	/***** public member ****/
	public void sendRequest()
	{
		super.startRequest(service.getUrl());
	}
	@Override
	protected void onResponse(SoapObject soapSub) 
	{
		// The reply is read along a fixed path: its first child, that child's second child, the
		// next first child, then the first row. A reply with any other shape fails here.
		SoapObject message = (SoapObject)soapSub.getProperty(0);
		SoapObject data = (SoapObject)message.getProperty(1);
		SoapObject dataSet = (SoapObject)data.getProperty(0);
		SoapObject row = (SoapObject)dataSet.getProperty(0);
		messageIndex = Integer.parseInt(row.getPropertyAsString("Message"));
		forecastTime = row.getPropertyAsString("ForecastVisitTime");
	}
	// Message index selects the template, forecast time fills it in
	public String getEstimateMessage()
	{
		
		// Before any reply, messageIndex is 0, so the first template is used and forecastTime is
		// null.
		return String.format(context.getResources().getStringArray(R.array.estimate_message)[messageIndex], forecastTime);
	}
}
