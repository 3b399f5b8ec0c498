/*
 * Sends an ID number and password to GetPatientAgreeUse on service O and stores the integer it
 * returns. getAgreeUse returns 0 until a reply has been parsed.
 */
package tw.org.fennefen.phonereg.ws;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.serialization.SoapObject;

import tw.org.fennefen.phonereg.PhoneRegService.ServiceUrl;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

public class GetPatientAgreeUse extends SoapRequestBase
{
	private ServiceUrl service = ServiceUrl.O;
	private int agreeUse;
	public GetPatientAgreeUse(Context _context,String _idNo, String _pwd,Handler _handler)
	{
		super(_context,"GetPatientAgreeUse",_handler);
		soapRequest.addProperty("IdNo", _idNo);//身分證字號
		soapRequest.addProperty("Password", _pwd);
	}
	public void sendRequest()
	{
		super.startRequest(service.getUrl());
	}
	@Override
	protected void onResponse(SoapObject soapSub) 
	{
		// A result that is not numeric throws NumberFormatException here.
		agreeUse = Integer.valueOf(soapSub.getPropertyAsString("GetPatientAgreeUseResult"));	
	}
	public int getAgreeUse()
	{
		return agreeUse;
	}
}
