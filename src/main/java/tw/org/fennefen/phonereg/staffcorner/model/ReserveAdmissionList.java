package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.b.a.j;

/**
 * Builds HospitalizationItem rows from the GetReserveAdmissionToApp reply. Columns are read by
 * name, so the keys must match the server's column names exactly.
 */
public class ReserveAdmissionList extends ReserveAdmissionBase<HospitalizationItem> {

    public ReserveAdmissionList(Context context, DoctorQuery query,
                                Handler handler) {
        super(context, query, handler);
    }

    /**
     * 解析回傳的資料表，每一列轉成一筆項目；沒有資料時不處理
     */
    @Override
    protected void onResponse(j soapObject) {
        j subSoapObject = (j) soapObject.a_(0);
        j subSubSoapObject = (j) subSoapObject.a_(1);
        // When b() of a_(1) is 0, items and count keep their previous values ("0" on a new
        // instance).
        if (subSubSoapObject.b() == 0) {
            return;
        }
        subSoapObject = (j) subSubSoapObject.a_(0);
        // The row total is stored as text; for example, 3 rows give "3".
        count = Integer.toString(subSoapObject.b());
        for (int i = 0; i < subSoapObject.b(); i++) {
            subSubSoapObject = (j) subSoapObject.a_(i);
            HospitalizationItem entry = new HospitalizationItem(
                    subSubSoapObject.c("ChartNo").toString(),
                    subSubSoapObject.c("PtName").toString(),
                    subSubSoapObject.c("PreAdmDate").toString(),
                    subSubSoapObject.c("VisitZone").toString(),
                    subSubSoapObject.c("PreAdmCauseDesc").toString());
            items.add(entry);
        }
    }

}
