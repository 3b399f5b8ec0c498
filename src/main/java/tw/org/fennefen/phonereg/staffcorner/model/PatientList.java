package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.b.a.j;

public class PatientList extends PatientListBase<PatientEntry> {

    public PatientList(Context context, DoctorQuery query, Handler handler) {
        super(context, query, handler);
    }

    /**
     * 清空舊資料後解析回傳的資料表，每一列轉成一筆項目；沒有資料時不處理
     */
    @Override
    protected void onResponse(j soapObject) {
        // Cleared before the empty check, so an empty reply leaves no entries from an earlier
        // response.
        items.clear();
        j subSoapObject = (j) soapObject.a_(0);
        j subSubSoapObject = (j) subSoapObject.a_(1);
        if (subSubSoapObject.b() == 0) {
            return;
        }
        subSoapObject = (j) subSubSoapObject.a_(0);
        count = Integer.toString(subSoapObject.b());
        for (int i = 0; i < subSoapObject.b(); i++) {
            subSubSoapObject = (j) subSoapObject.a_(i);
            // VisitStatus has surrounding whitespace trimmed; the other columns are kept exactly
            // as returned.
            PatientEntry entry = new PatientEntry(subSubSoapObject.c("SeqNo").toString(), subSubSoapObject.c("PtName").toString(), subSubSoapObject.c("ChartNo").toString(), subSubSoapObject.c("VisitStatus").toString().trim());
            items.add(entry);
        }
    }

}
