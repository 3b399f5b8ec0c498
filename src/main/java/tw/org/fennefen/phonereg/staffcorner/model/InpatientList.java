package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.b.a.j;

/**
 * Fills EmergencyItem rows from the shared GetPatientList request; which rows come back depends on
 * the DoctorQuery passed in.
 */
public class InpatientList extends PatientListBase<EmergencyItem> {

    public InpatientList(Context context, DoctorQuery query, Handler handler) {
        super(context, query, handler);
    }

    /**
     * 解析回傳的資料表，每一列轉成一筆項目；沒有資料時不處理
     */
    @Override
    protected void onResponse(j soapObject) {
        j subSoapObject = (j) soapObject.a_(0);
        j subSubSoapObject = (j) subSoapObject.a_(1);
        // An empty table returns early, so items stay as they were and count stays "0" on a new
        // instance.
        if (subSubSoapObject.b() == 0) {
            return;
        }
        subSoapObject = (j) subSubSoapObject.a_(0);
        count = Integer.toString(subSoapObject.b());
        for (int i = 0; i < subSoapObject.b(); i++) {
            subSubSoapObject = (j) subSoapObject.a_(i);
            // The arguments are positional, so RoomBed, ChartNo, PtName, Age and CheckInTime must
            // follow the order of EmergencyItem's constructor parameters.
            EmergencyItem entry = new EmergencyItem(subSubSoapObject.c("RoomBed").toString(), subSubSoapObject.c("ChartNo").toString(), subSubSoapObject.c("PtName").toString(), subSubSoapObject.c("Age").toString(), subSubSoapObject.c("CheckInTime").toString());
            items.add(entry);
        }
    }
}
