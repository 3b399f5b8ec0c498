package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.b.a.j;

import java.util.HashMap;

import tw.org.fennefen.phonereg.PhoneRegService;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

/**
 * Sends the given EmpCode to WSGetDrNo. Only the "EmpCode" key of parameters is read.
 */
public class GetDrNoRequest extends SoapRequestBase {
    private String drNo = "";
    private PhoneRegService.ServiceUrl service;


    public GetDrNoRequest(Context context, HashMap<String, String> parameters, Handler handler) {
        super(context, "WSGetDrNo", handler);
        service = PhoneRegService.ServiceUrl.M;
        soapEnvelope.c("Account", service.getAccount());
        soapEnvelope.c("Password", service.getPassword());
        soapEnvelope.c("EmpCode", parameters.get("EmpCode"));
    }

    public void sendResult() {
        super.startRequest(service.getUrl());
    }

    @Override
    protected void onResponse(j soapObject) {
        drNo = soapObject.c("WSGetDrNoResult").toString();
    }

    /**
     * Returns the WSGetDrNoResult text, or "" until onResponse has run.
     */
    public String hasNoNetwork() {
        return drNo;
    }
}
