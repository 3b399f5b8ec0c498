/*
 * Builds a WSCheckPassword call for ServiceUrl.M from that service's login plus the caller's IdNo
 * and EmpPassword. sendRequest sends it, and the returned WSCheckPasswordResult text is kept for
 * getResult.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.serialization.SoapObject;

import tw.org.fennefen.phonereg.PhoneRegService;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

/**
 * 比對身分證與人事密碼
 */
public class CheckPasswordRequest extends SoapRequestBase {
    /**
     * Set once in the constructor, so the login properties and the URL used in sendRequest come
     * from the same entry.
     */
    private PhoneRegService.ServiceUrl service;
    /**
     * Stays null until onResponse stores the result string, which is kept as returned without
     * being interpreted.
     */
    private String result;

    public CheckPasswordRequest(Credentials credentials, Handler handler,
                                Context context) {
        super(context, "WSCheckPassword", handler);
        service = PhoneRegService.ServiceUrl.M;
        soapRequest.addProperty("Account", service.getAccount());
        soapRequest.addProperty("Password", service.getPassword());
        soapRequest.addProperty("IdNo", credentials.getIdNo());
        soapRequest.addProperty("EmpPassword", credentials.getEmpPassword());
    }

    public void sendRequest() {
        super.startRequest(service.getUrl());
    }

    @Override
    protected void onResponse(SoapObject soapObject) {
        result = soapObject.getProperty("WSCheckPasswordResult").toString();
    }

    public String getResult() {
        return result;
    }
}
