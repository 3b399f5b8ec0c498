/*
 * Base for GetReserveAdmissionToApp requests on ServiceUrl.M. After the service login, it sends
 * only DrCode from the DoctorQuery, under the name EmpCode. Subclasses parse the reply into items
 * and count, and getAdmissions returns the list.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.PhoneRegService;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

public abstract class ReserveAdmissionBase<E> extends SoapRequestBase{
    private PhoneRegService.ServiceUrl service;
    protected ArrayList<E> items = new ArrayList<E>();
    /**
     * Set by subclasses, but this class offers no getter for it.
     */
    protected String count = "0";

    public ReserveAdmissionBase(Context context, DoctorQuery query, Handler handler) {
        super(context, "GetReserveAdmissionToApp", handler);
        service = PhoneRegService.ServiceUrl.M;
        soapRequest.addProperty("Account", service.getAccount());
        soapRequest.addProperty("Password", service.getPassword());
        soapRequest.addProperty("EmpCode", query.getDrCode());
    }

    public void sendRequest() {
        super.startRequest(service.getUrl());
    }

    public ArrayList<E> getAdmissions() {
        return this.items;
    }

}
