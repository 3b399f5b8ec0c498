package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.b.a.j;

import tw.org.fennefen.phonereg.util.callback.DateUtils;

/**
 * Fills AdmitEntry rows from GetPatientList. Only AdmitTime goes through DateUtils.formatDate; the
 * other columns are kept as returned text.
 */
public class AdmitList extends PatientListBase<AdmitEntry> {

    public AdmitList(Context context, DoctorQuery query, Handler handler) {
        super(context, query, handler);
    }

    /**
     * 解析回傳的資料表，每一列轉成一筆項目；沒有資料時不處理
     */
    @Override
    protected void onResponse(j soapObject) {
        j subSoapObject = (j) soapObject.a_(0);
        j subSubSoapObject = (j) subSoapObject.a_(1);
        // With no rows, this returns before count or items are touched.
        if (subSubSoapObject.b() == 0) {
            return;
        }
        subSoapObject = (j) subSubSoapObject.a_(0);
        count = Integer.toString(subSoapObject.b());
        for (int i = 0; i < subSoapObject.b(); i++) {
            subSubSoapObject = (j) subSoapObject.a_(i);
            AdmitEntry entry = new AdmitEntry(subSubSoapObject.c("ChartNo").toString(), subSubSoapObject.c("PtName").toString(), subSubSoapObject.c("RoomBed").toString(), DateUtils.formatDate(subSubSoapObject.c("AdmitTime").toString()), subSubSoapObject.c("IcdName").toString());
            items.add(entry);
        }
    }
}
