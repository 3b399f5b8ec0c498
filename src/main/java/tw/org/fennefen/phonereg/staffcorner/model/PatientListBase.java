package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.PhoneRegService;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

/**
 * Shared GetPatientList request; subclasses differ only in how onResponse maps each row into items
 * and count.
 */
public abstract class PatientListBase<E> extends SoapRequestBase {
    private PhoneRegService.ServiceUrl service;
    protected ArrayList<E> items = new ArrayList<E>();
    /**
     * Stays "0" when the reply has no rows.
     */
    protected String count = "0";

    public PatientListBase(Context context, DoctorQuery query, Handler handler) {
        super(context, "GetPatientList", handler);
        service = PhoneRegService.ServiceUrl.M;
        soapEnvelope.c("Account", service.getAccount());
        soapEnvelope.c("Password", service.getPassword());
        soapEnvelope.c("VisitType", query.getVisitType());
        soapEnvelope.c("Zone", query.getZone());
        soapEnvelope.c("VisitDate", query.getVisitDate());
        soapEnvelope.c("VisitSection", query.getVisitSection());
        soapEnvelope.c("RoomNo", query.getRoomNo());
        // All six query fields go into every request, whatever the visit type.
        soapEnvelope.c("DrCode", query.getDrCode());
    }

    public void sendResult() {
        super.startRequest(service.getUrl());
    }

    public ArrayList<E> getItems() {
        return this.items;
    }

    public String getTotal() {
        return this.count;
    }

    /**
     * Each constant must implement getCode: EMERGENCY gives "E", OUTPATIENT gives "O" and
     * HOSPITALIZATION gives "I".
     */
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

        abstract public String getCode();
    }
}
