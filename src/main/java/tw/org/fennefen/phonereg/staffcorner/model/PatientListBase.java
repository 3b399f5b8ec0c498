/*
 * Base shared by AdmitList, InpatientList and PatientList. The constructor adds the ServiceUrl.M
 * login and six DoctorQuery fields to a GetPatientList call, sendRequest starts it, and the
 * subclass's onResponse fills items and count. Callers then read them through getItems and
 * getTotal.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.PhoneRegService;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

public abstract class PatientListBase<E> extends SoapRequestBase {
    private PhoneRegService.ServiceUrl service;
    /**
     * Protected so subclasses can append parsed rows; getItems returns this same list, not a copy.
     */
    protected ArrayList<E> items = new ArrayList<E>();
    /**
     * Text rather than a number, and "0" until a subclass stores a row count.
     */
    protected String count = "0";

    public PatientListBase(Context context, DoctorQuery query, Handler handler) {
        super(context, "GetPatientList", handler);
        service = PhoneRegService.ServiceUrl.M;
        soapRequest.addProperty("Account", service.getAccount());
        soapRequest.addProperty("Password", service.getPassword());
        soapRequest.addProperty("VisitType", query.getVisitType());
        soapRequest.addProperty("Zone", query.getZone());
        soapRequest.addProperty("VisitDate", query.getVisitDate());
        soapRequest.addProperty("VisitSection", query.getVisitSection());
        soapRequest.addProperty("RoomNo", query.getRoomNo());
        soapRequest.addProperty("DrCode", query.getDrCode());
    }

    public void sendRequest() {
        super.startRequest(service.getUrl());
    }

    public ArrayList<E> getItems() {
        return this.items;
    }

    public String getTotal() {
        return this.count;
    }

    static public enum VisitType {
        EMERGENCY {
            @Override
            public String getCode() {
                return "E";
            }
        },
        OUTPATIENT {
            @Override
            public String getCode() {
                return "O";
            }
        },
        HOSPITALIZATION {
            @Override
            public String getCode() {
                return "I";
            }
        };

        /**
         * Each constant must override this: EMERGENCY, OUTPATIENT and HOSPITALIZATION give "E",
         * "O" and "I".
         */
        abstract public String getCode();
    }
}
