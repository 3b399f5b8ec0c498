/*
 * Fetches the visit schedule for a DrNo and Zone, both taken from the parameters map, through
 * GetVisitScheduleDtByDrNo. It is the only request here that targets ServiceUrl.O instead of
 * ServiceUrl.M. Each returned row becomes a ClinicItem holding the raw VisitSction and VisitDate
 * plus a display string, and getClinics returns the accumulated list. There is no count field, so
 * callers go by the list size.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.HashMap;

import tw.org.fennefen.phonereg.PhoneRegService;
import tw.org.fennefen.phonereg.util.callback.DateUtils;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

public class VisitScheduleList extends SoapRequestBase {
    private PhoneRegService.ServiceUrl service;
    private ArrayList<ClinicItem> visitSchedules = new ArrayList<ClinicItem>();

    public VisitScheduleList(Context context,
                             HashMap<String, String> parameters, Handler handler) {
        super(context, "GetVisitScheduleDtByDrNo", handler);
        service = PhoneRegService.ServiceUrl.O;
        soapRequest.addProperty("Account", service.getAccount());
        soapRequest.addProperty("Password", service.getPassword());
        soapRequest.addProperty("Zone", parameters.get("Zone"));
        soapRequest.addProperty("DrNo", parameters.get("DrNo"));
    }

    public void sendRequest() {
        super.startRequest(service.getUrl());
    }

    /**
     * 解析回傳的資料表，每一列組成「日期(星期)    時段」的顯示文字
     */
    @Override
    protected void onResponse(SoapObject soapObject) {
        SoapObject subSoapObject = (SoapObject) soapObject.getProperty(0);
        SoapObject subSubSoapObject = (SoapObject) subSoapObject.getProperty(1);
        // An empty table returns before visitSchedules is touched, leaving any earlier rows in
        // place.
        if (subSubSoapObject.getPropertyCount() == 0) {
            return;
        }
        subSoapObject = (SoapObject) subSubSoapObject.getProperty(0);
        for (int i = 0; i < subSoapObject.getPropertyCount(); i++) {
            subSubSoapObject = (SoapObject) subSoapObject.getProperty(i);
            // If formatDate gives "X" and WeekDayDesc is "Y", date becomes "X(Y)". The text below
            // then becomes "X(Y)    Z", with four spaces before the VisitSctionDesc value Z.
            String date = DateUtils.formatDate(subSubSoapObject.getProperty("VisitDate")
                    .toString())
                    + "("
                    + subSubSoapObject.getProperty("WeekDayDesc").toString() + ")";
            String text = date + "    "
                    + subSubSoapObject.getProperty("VisitSctionDesc").toString();
            // Only the display text uses the formatted date; the item keeps VisitDate as returned.
            ClinicItem clinic = new ClinicItem(subSubSoapObject.getProperty(
                    "VisitSction").toString(), subSubSoapObject.getProperty("VisitDate")
                    .toString(), text);
            visitSchedules.add(clinic);
        }
    }

    public ArrayList<ClinicItem> getClinics() {
        return visitSchedules;
    }

}
