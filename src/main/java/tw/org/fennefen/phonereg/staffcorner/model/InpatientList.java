/*
 * Maps the GetPatientList reply requested by PatientListBase into EmergencyItem objects, taking
 * RoomBed, ChartNo, PtName, Age and CheckInTime in that order.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.serialization.SoapObject;

public class InpatientList extends PatientListBase<EmergencyItem> {

    public InpatientList(Context context, DoctorQuery query, Handler handler) {
        super(context, query, handler);
    }

    /**
     * 解析回傳的資料表，每一列轉成一筆項目；沒有資料時不處理
     */
    @Override
    protected void onResponse(SoapObject soapObject) {
        SoapObject subSoapObject = (SoapObject) soapObject.getProperty(0);
        SoapObject subSubSoapObject = (SoapObject) subSoapObject.getProperty(1);
        if (subSubSoapObject.getPropertyCount() == 0) {
            return;
        }
        subSoapObject = (SoapObject) subSubSoapObject.getProperty(0);
        // count becomes the row count as text, such as "5" for five rows. An empty table leaves
        // both count and items unchanged, and items is appended to rather than cleared.
        count = Integer.toString(subSoapObject.getPropertyCount());
        for (int i = 0; i < subSoapObject.getPropertyCount(); i++) {
            subSubSoapObject = (SoapObject) subSoapObject.getProperty(i);
            // CheckInTime is passed as raw text, with no DateUtils formatting as in AdmitList.
            EmergencyItem entry = new EmergencyItem(subSubSoapObject.getProperty("RoomBed").toString(), subSubSoapObject.getProperty("ChartNo").toString(), subSubSoapObject.getProperty("PtName").toString(), subSubSoapObject.getProperty("Age").toString(), subSubSoapObject.getProperty("CheckInTime").toString());
            items.add(entry);
        }
    }
}
