/*
 * Operation-schedule variant of HospitalizationList. The base onCreate calls the overridden
 * startScan, which requests the doctor's operations from now until three months later.
 * responseHandler then calls showData to fill the total and the list.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.staffcorner.model.DateRange;
import tw.org.fennefen.phonereg.staffcorner.model.OperScheduleList;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class OperationScheduleList extends HospitalizationList {
	private OperScheduleList operScheduleList;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void startScan() {
		// Both bounds use this timestamp pattern, with two fractional-second digits and a numeric
		// time-zone offset.
		SimpleDateFormat formator = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS Z");
		Date today = new Date();
		String startDate = formator.format(today);

		Calendar endDate = Calendar.getInstance();
		endDate.setTime(today);
		// Calendar.add moves the month forward and clamps the day to the target month's length
		// when needed.
		endDate.add(Calendar.MONTH, 3);
		String stopDate = formator.format(endDate.getTime());
		DateRange dateRange = new DateRange(startDate, stopDate, doctorId);

		operScheduleList = new OperScheduleList(activityContext, dateRange, responseHandler);
		operScheduleList.sendRequest();
	}

	@Override
	protected void showData() {
		totalContent.setText(operScheduleList.getCount());
		listView.setAdapter(new OperationScheduleAdapter(activityContext, operScheduleList.dismissProgress()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.operation_title);

		// Hides the inherited doctor-code search, because the overridden startScan never wires its
		// button.
		searchLayout.setVisibility(View.GONE);
	}
}
