/*
 * Turns the GetPatientList reply requested by PatientListBase into AdmitEntry objects, each
 * holding ChartNo, PtName, RoomBed, the formatted AdmitTime and IcdName. Results are read
 * afterwards through getItems and getTotal.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.serialization.SoapObject;

import tw.org.fennefen.phonereg.util.callback.DateUtils;

public class AdmitList extends PatientListBase<AdmitEntry> {

    public AdmitList(Context context, DoctorQuery query, Handler handler) {
        super(context, query, handler);
    }

    /**
     * 解析回傳的資料表，每一列轉成一筆項目；沒有資料時不處理
     */
    @Override
    protected void onResponse(SoapObject soapObject) {
        // The table sits at property 1 of property 0, and a non-empty table keeps its rows under
        // its own property 0.
        SoapObject subSoapObject = (SoapObject) soapObject.getProperty(0);
        SoapObject subSubSoapObject = (SoapObject) subSoapObject.getProperty(1);
        if (subSubSoapObject.getPropertyCount() == 0) {
            return;
        }
        subSoapObject = (SoapObject) subSubSoapObject.getProperty(0);
        // For example, 3 rows set count to "3". items is never cleared here, so a repeated
        // response appends to the rows already held.
        count = Integer.toString(subSoapObject.getPropertyCount());
        for (int i = 0; i < subSoapObject.getPropertyCount(); i++) {
            subSubSoapObject = (SoapObject) subSoapObject.getProperty(i);
            AdmitEntry entry = new AdmitEntry(subSubSoapObject.getProperty("ChartNo").toString(), subSubSoapObject.getProperty("PtName").toString(), subSubSoapObject.getProperty("RoomBed").toString(), DateUtils.formatDate(subSubSoapObject.getProperty("AdmitTime").toString()), subSubSoapObject.getProperty("IcdName").toString());
            items.add(entry);
        }
    }
}
