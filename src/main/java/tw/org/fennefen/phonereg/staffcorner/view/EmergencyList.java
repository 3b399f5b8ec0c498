/*
 * Emergency-visit variant of HospitalizationList. The base onCreate calls the overridden
 * startScan, which queries InpatientList for the intent's doctor. The base responseHandler then
 * calls showData, which fills the total and fills the list with EmergencyAdapter rows.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.os.Bundle;
import android.view.View;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.staffcorner.model.DoctorQuery;
import tw.org.fennefen.phonereg.staffcorner.model.InpatientList;
import tw.org.fennefen.phonereg.staffcorner.model.PatientListBase.VisitType;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class EmergencyList extends HospitalizationList {
	private InpatientList inpatientList;
	
	@Override
	protected void startScan() {
		// Date, clinic code and visit number are left empty; only the zone and doctor id are
		// supplied.
		DoctorQuery doctorQuery = new DoctorQuery(VisitType.EMERGENCY, hospitalInfo.getZone(), "", "", "", doctorId);
		inpatientList = new InpatientList(activityContext, doctorQuery, responseHandler);
		inpatientList.sendRequest();
	}

	@Override
	protected void showData() {
		totalContent.setText(inpatientList.getTotal());
		listView.setAdapter(new EmergencyAdapter(activityContext, inpatientList.getItems()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.emergency_title);
		// The doctor-code search stays hidden because this class's startScan never wires the query
		// button.
		searchLayout.setVisibility(View.GONE);
	}
}
