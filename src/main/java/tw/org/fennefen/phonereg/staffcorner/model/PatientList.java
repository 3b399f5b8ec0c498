/*
 * Maps the GetPatientList reply requested by PatientListBase into PatientEntry objects built from
 * SeqNo, PtName, ChartNo and VisitStatus.
 */
package tw.org.fennefen.phonereg.staffcorner.model;

import android.content.Context;
import android.os.Handler;

import org.ksoap2.serialization.SoapObject;

public class PatientList extends PatientListBase<PatientEntry> {

    public PatientList(Context context, DoctorQuery query, Handler handler) {
        super(context, query, handler);
    }

    /**
     * 清空舊資料後解析回傳的資料表，每一列轉成一筆項目；沒有資料時不處理
     */
    @Override
    protected void onResponse(SoapObject soapObject) {
        // Unlike in AdmitList and InpatientList, a repeated response replaces the rows here. With
        // an empty table, items ends up empty while count keeps its previous value.
        items.clear();
        SoapObject subSoapObject = (SoapObject) soapObject.getProperty(0);
        SoapObject subSubSoapObject = (SoapObject) subSoapObject.getProperty(1);
        if (subSubSoapObject.getPropertyCount() == 0) {
            return;
        }
        subSoapObject = (SoapObject) subSubSoapObject.getProperty(0);
        count = Integer.toString(subSoapObject.getPropertyCount());
        for (int i = 0; i < subSoapObject.getPropertyCount(); i++) {
            subSubSoapObject = (SoapObject) subSoapObject.getProperty(i);
            // Only VisitStatus is trimmed, so surrounding whitespace in that field never reaches
            // the entry.
            PatientEntry entry = new PatientEntry(subSubSoapObject.getProperty("SeqNo").toString(), subSubSoapObject.getProperty("PtName").toString(), subSubSoapObject.getProperty("ChartNo").toString(), subSubSoapObject.getProperty("VisitStatus").toString().trim());
            items.add(entry);
        }
    }

}
