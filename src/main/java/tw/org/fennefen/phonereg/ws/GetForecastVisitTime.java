package tw.org.fennefen.phonereg.ws;

import android.content.Context;
import android.os.Handler;

import org.b.a.j;

import tw.org.fennefen.phonereg.PhoneRegService.ServiceUrl;
import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.model.RegQueryParams;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

public class GetForecastVisitTime extends SoapRequestBase
{
	private ServiceUrl service = ServiceUrl.M;
	private int messageIndex;
	private String forecastTime;
	private Context context2;
	public GetForecastVisitTime(Context _context, RegQueryParams _qp, Handler _handler)
	{
		super(_context,"WSGetForecastVT",_handler);
		// Kept so getEstimateMessage can look up resources after the response arrives.
		context2 = _context;
		soapEnvelope.c("Account", service.getAccount());
		soapEnvelope.c("Password", service.getPassword());
		soapEnvelope.c("Zone", _qp.getZone());
		soapEnvelope.c("VisitDate", _qp.getVisitDate());
    	soapEnvelope.c("VisitSction", _qp.getVisitSection());
    	soapEnvelope.c("RoomNo", _qp.getRoomNo());
    	soapEnvelope.c("ViewNo", _qp.getViewNo());
	}
	/***** public member ****/
	public void sendResult()
	{
		super.startRequest(service.getUrl());
	}
	@Override
	protected void onResponse(j soapSub) 
	{
		// Walks fixed child positions of the response, so a change in the response layout shifts
		// these indexes.
		j message = (j)soapSub.a_(0);
		j data = (j)message.a_(1);
		j getTime = (j)data.a_(0);
		j getTime2 = (j)getTime.a_(0);
		// Message must be numeric and a valid index into R.array.estimate_message. Otherwise
		// parseInt or getEstimateMessage throws.
		messageIndex = Integer.parseInt(getTime2.d("Message"));
		forecastTime = getTime2.d("ForecastVisitTime");
	}
	// Message index selects the template, forecast time fills it in
	public String getEstimateMessage()
	{
		
		// For example, messageIndex 1 picks the second template, and its format argument is filled
		// with forecastTime.
		return String.format(context2.getResources().getStringArray(R.array.estimate_message)[messageIndex], forecastTime);
	}
}
