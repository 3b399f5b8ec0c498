/*
 * Looks up a patient by chart number on service O, using that service's account and password, and
 * copies the birthday, ID number, chart number and name from the first returned row. resultCode is
 * set to 99 when no rows come back and 0 when a row was read.
 */
package tw.org.fennefen.phonereg.ws;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.serialization.SoapObject;

import tw.org.fennefen.phonereg.PhoneRegService.ServiceUrl;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

public class GetPatientInfoByChartNo extends SoapRequestBase
{
	private ServiceUrl service = ServiceUrl.O;
	/**
	 * These start as empty strings, so the getters and the trim in getPatientName work before a
	 * reply and when no patient was found.
	 */
	private String chartNo = "", patientName = "", birthDay = "", idNo = "";
	/**
	 * Holds 0 until onResponse runs, which is the same value as a found patient.
	 */
	private int resultCode;
	public GetPatientInfoByChartNo(Context _context, String _chartNo, Handler _handler)
	{
		super(_context,"GetPatientInfoByChartNo",_handler);
		soapRequest.addProperty("Account", service.getAccount());
		soapRequest.addProperty("Password", service.getPassword());
    	soapRequest.addProperty("ChartNo", _chartNo);
	}
	/***** public member ****/
	public void sendRequest()
	{
		super.startRequest(service.getUrl());
	}
	@Override
	protected void onResponse(SoapObject soapSub)
	{
		SoapObject body = (SoapObject)soapSub.getProperty(0);
		SoapObject data = (SoapObject)body.getProperty(1);
		// No rows returned: patient not found
		if(data.getPropertyCount() == 0){
			resultCode = 99;
		} else {
			SoapObject pit = (SoapObject)data.getProperty(0);
			// The first child of the row holds the named patient columns read below.
			SoapObject patientInfo = ((SoapObject)pit.getProperty(0));
			birthDay = patientInfo.getProperty("BirthDay").toString();
			idNo = patientInfo.getProperty("IdNo").toString();
			chartNo = patientInfo.getProperty("ChartNo").toString();
			patientName = patientInfo.getProperty("PtName").toString();
			resultCode = 0;
		}
	}
	public int getResultCode()
	{
		return resultCode;
	}
	public String getChartNo()
	{
		return chartNo;
	}
	public String getPatientName()
	{
		return patientName.trim();
	}
	public String getBirthDay()
	{
		return birthDay;
	}
	public String getIdNo()
	{
		return idNo;
	}
}
