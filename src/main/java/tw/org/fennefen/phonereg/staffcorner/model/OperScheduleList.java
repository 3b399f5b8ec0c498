/*
 * Requests the operation schedule for a DateRange through GetOperScheduleListToApp on ServiceUrl.M
 * and turns each returned row into an OperScheduleEntry. The constructor copies Date1, Date2 and
 * EmpCode into the request, and sendRequest starts it. Once onResponse has run, the row count
 * comes from getCount and the entries from dismissProgress. It extends SoapRequestBase directly,
 * so it keeps its own count and list instead of sharing the PatientListBase fields.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.PhoneRegService;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

public class OperScheduleList extends SoapRequestBase {
    private PhoneRegService.ServiceUrl service;
    /**
     * Row count as text; it stays "0" when the response table is empty.
     */
    private String count = "0";
    /**
     * Filled only by onResponse and never cleared, so rows accumulate if a response is parsed
     * twice on one instance.
     */
    private ArrayList<OperScheduleEntry> operSchedules = new ArrayList<OperScheduleEntry>();

    public OperScheduleList(Context context, DateRange dateRange,
                            Handler handler) {
        super(context, "GetOperScheduleListToApp", handler);
        service = PhoneRegService.ServiceUrl.M;
        soapRequest.addProperty("Account", service.getAccount());
        soapRequest.addProperty("Password", service.getPassword());
        soapRequest.addProperty("Date1", dateRange.getDate1());
        soapRequest.addProperty("Date2", dateRange.getDate2());
        soapRequest.addProperty("EmpCode", dateRange.getEmpCode());
    }

    public void sendRequest() {
        super.startRequest(service.getUrl());
    }

    /**
     * 解析回傳的資料表，每一列轉成一筆項目；沒有資料時不處理
     */
    @Override
    protected void onResponse(SoapObject soapObject) {
        // The rows sit in property 0 of the table at property 1 of property 0. If that table is empty,
        // nothing changes.
        SoapObject subSoapObject = (SoapObject) soapObject.getProperty(0);
        SoapObject subSubSoapObject = (SoapObject) subSoapObject.getProperty(1);
        if (subSubSoapObject.getPropertyCount() == 0) {
            return;
        }
        subSoapObject = (SoapObject) subSubSoapObject.getProperty(0);
        // For example, a table of 4 rows sets count to "4".
        count = Integer.toString(subSoapObject.getPropertyCount());
        for (int i = 0; i < subSoapObject.getPropertyCount(); i++) {
            subSubSoapObject = (SoapObject) subSoapObject.getProperty(i);
            // All nine fields, OperDate included, are copied as raw strings with no trimming or
            // date formatting.
            OperScheduleEntry entry = new OperScheduleEntry(
                    subSubSoapObject.getProperty("ChartNo").toString(),
                    subSubSoapObject.getProperty("PtName").toString(),
                    subSubSoapObject.getProperty("Sex").toString(),
                    subSubSoapObject.getProperty("OperNo").toString(),
                    subSubSoapObject.getProperty("OperDate").toString(),
                    subSubSoapObject.getProperty("OperRoom").toString(),
                    subSubSoapObject.getProperty("TimeFollow").toString(),
                    subSubSoapObject.getProperty("OperDr").toString(),
                    subSubSoapObject.getProperty("OperName").toString());
            operSchedules.add(entry);
        }
    }

    public String getCount() {
        return count;
    }

    /**
     * Hands back the field itself, so changes made by the caller affect this object's list.
     */
    public ArrayList<OperScheduleEntry> dismissProgress() {
        return operSchedules;
    }
}
