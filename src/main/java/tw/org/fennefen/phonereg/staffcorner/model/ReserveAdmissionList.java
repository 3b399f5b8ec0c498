/*
 * Turns the GetReserveAdmissionToApp reply requested by ReserveAdmissionBase into
 * HospitalizationItem objects. It copies ChartNo, PtName, PreAdmDate, VisitZone and
 * PreAdmCauseDesc as raw strings in that order.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.serialization.SoapObject;

public class ReserveAdmissionList extends ReserveAdmissionBase<HospitalizationItem> {

    public ReserveAdmissionList(Context context, DoctorQuery query,
                                Handler handler) {
        super(context, query, handler);
    }

    /**
     * 解析回傳的資料表，每一列轉成一筆項目；沒有資料時不處理
     */
    @Override
    protected void onResponse(SoapObject soapObject) {
        // Property 1 of property 0 is the table, and its property 0 holds one SoapObject per row.
        SoapObject subSoapObject = (SoapObject) soapObject.getProperty(0);
        SoapObject subSubSoapObject = (SoapObject) subSoapObject.getProperty(1);
        // When the table at property 1 is empty, items and count keep their previous values ("0" on a new
        // instance).
        if (subSubSoapObject.getPropertyCount() == 0) {
            return;
        }
        subSoapObject = (SoapObject) subSubSoapObject.getProperty(0);
        // count is replaced while items is only appended to. A first reply of 3 rows and a second
        // of 2 on the same instance leave count at "2" with 5 items held.
        count = Integer.toString(subSoapObject.getPropertyCount());
        for (int i = 0; i < subSoapObject.getPropertyCount(); i++) {
            subSubSoapObject = (SoapObject) subSoapObject.getProperty(i);
            HospitalizationItem entry = new HospitalizationItem(
                    subSubSoapObject.getProperty("ChartNo").toString(),
                    subSubSoapObject.getProperty("PtName").toString(),
                    subSubSoapObject.getProperty("PreAdmDate").toString(),
                    subSubSoapObject.getProperty("VisitZone").toString(),
                    subSubSoapObject.getProperty("PreAdmCauseDesc").toString());
            items.add(entry);
        }
    }

}
