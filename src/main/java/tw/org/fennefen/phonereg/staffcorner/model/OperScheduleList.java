package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.b.a.j;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.PhoneRegService;
import tw.org.fennefen.phonereg.util.callback.SoapRequestBase;

/**
 * Requests the operation schedule for one employee between Date1 and Date2. It keeps its own count
 * and list instead of using PatientListBase.
 */
public class OperScheduleList extends SoapRequestBase {
    private PhoneRegService.ServiceUrl service;
    /**
     * Stays "0" until a non-empty reply arrives, then holds the row total as text, for example
     * "5".
     */
    private String count = "0";
    private ArrayList<OperScheduleEntry> operSchedules = new ArrayList<OperScheduleEntry>();

    public OperScheduleList(Context context, DateRange dateRange,
                            Handler handler) {
        super(context, "GetOperScheduleListToApp", handler);
        service = PhoneRegService.ServiceUrl.M;
        soapEnvelope.c("Account", service.getAccount());
        soapEnvelope.c("Password", service.getPassword());
        soapEnvelope.c("Date1", dateRange.getDate1());
        soapEnvelope.c("Date2", dateRange.getDate2());
        soapEnvelope.c("EmpCode", dateRange.getEmpCode());
    }

    public void sendResult() {
        super.startRequest(service.getUrl());
    }

    /**
     * 解析回傳的資料表，每一列轉成一筆項目；沒有資料時不處理
     */
    @Override
    protected void onResponse(j soapObject) {
        // The rows sit in a_(0) of the table found at a_(1) of a_(0). If that table's b() is 0,
        // nothing changes.
        j subSoapObject = (j) soapObject.a_(0);
        j subSubSoapObject = (j) subSoapObject.a_(1);
        if (subSubSoapObject.b() == 0) {
            return;
        }
        subSoapObject = (j) subSubSoapObject.a_(0);
        count = Integer.toString(subSoapObject.b());
        for (int i = 0; i < subSoapObject.b(); i++) {
            subSubSoapObject = (j) subSoapObject.a_(i);
            OperScheduleEntry entry = new OperScheduleEntry(
                    subSubSoapObject.c("ChartNo").toString(),
                    subSubSoapObject.c("PtName").toString(),
                    subSubSoapObject.c("Sex").toString(),
                    subSubSoapObject.c("OperNo").toString(),
                    subSubSoapObject.c("OperDate").toString(),
                    subSubSoapObject.c("OperRoom").toString(),
                    subSubSoapObject.c("TimeFollow").toString(),
                    subSubSoapObject.c("OperDr").toString(),
                    subSubSoapObject.c("OperName").toString());
            // Each reply appends, so entries from an earlier response on the same instance remain.
            operSchedules.add(entry);
        }
    }

    /**
     * Returns the row count as text, not a flag.
     */
    public String hasNoNetwork() {
        return count;
    }

    /**
     * Returns the live list that onResponse fills, not a copy.
     */
    public ArrayList<OperScheduleEntry> dismissProgress() {
        return operSchedules;
    }
}
