/*
 * Sends WSGetDrNo to ServiceUrl.M with the service login and the EmpCode entry of the parameters
 * map, then keeps the WSGetDrNoResult text for getDrNo.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.serialization.SoapObject;

import java.util.HashMap;

import tw.org.fennefen.phonereg.PhoneRegService;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

public class GetDrNoRequest extends SoapRequestBase {
    /**
     * Starts as an empty string, so getDrNo returns "" rather than null before a response is
     * stored.
     */
    private String drNo = "";
    private PhoneRegService.ServiceUrl service;


    public GetDrNoRequest(Context context, HashMap<String, String> parameters, Handler handler) {
        super(context, "WSGetDrNo", handler);
        service = PhoneRegService.ServiceUrl.M;
        soapRequest.addProperty("Account", service.getAccount());
        soapRequest.addProperty("Password", service.getPassword());
        // A map without an EmpCode key adds null as the property value.
        soapRequest.addProperty("EmpCode", parameters.get("EmpCode"));
    }

    public void sendRequest() {
        super.startRequest(service.getUrl());
    }

    @Override
    protected void onResponse(SoapObject soapObject) {
        drNo = soapObject.getProperty("WSGetDrNoResult").toString();
    }

    public String getDrNo() {
        return drNo;
    }
}
