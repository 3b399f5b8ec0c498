/*
 * Fetches medical-information records on a worker thread into medicalInfos. On success it adds
 * MedicalInfoListFragment to R.id.frame; otherwise it finishes with an errMsg extra. resultHandler
 * handles message 1 on the main thread and dismisses the progress dialog first.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import tw.org.fennefen.phonereg.fragment.MedicalInfoListFragment;
import tw.org.fennefen.phonereg.model.ItemRecord;
import tw.org.fennefen.phonereg.util.callback.ContractHolder;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M12_I04_MedicalInfo extends ActivityParent 
		implements ContractHolder.Contract {

	private ProgressDialog progressDialog;
	public List<ItemRecord> medicalInfos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m12_i04_medical_info);
		new TitleBar(this).setTitle(R.string.health_info_med);
		startScan();
	}
	
	/**
	 * Shared by the worker thread and resultHandler. The handler reads errorCode and errorMessage
	 * after getWpEducation has run.
	 */
	final PhoneRegService infoService = new PhoneRegService();

	private void startScan() {
		progressDialog = ProgressDialog.show(this, "", 
				getString(R.string.loading), true);		
		// 向服務取得醫療資訊
		new Thread() {
			public void run() {
				medicalInfos = infoService.getWpEducation();
				resultHandler.sendEmptyMessage(1);				
			}
		}.start();
	}
	
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Intent resIntent;
				Bundle resBundle;
				String errMsg;			// 錯誤訊息
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A non-empty errorCode carries the service message, while a clean call with null
				// data uses the translated Err08 text. Both paths end with RESULT_OK, so the
				// caller must inspect errMsg to tell a failure apart.
				if (!infoService.errorCode.equals("")) {
					resIntent = new Intent(activityContext, M05_I02_RegRec_Detail.class);
					resBundle = new Bundle();
					errMsg = infoService.errorMessage;
				} else {
					if (medicalInfos != null) {
						// Returns so the activity stays open showing the list instead of
						// finishing.
						showFragment(MedicalInfoListFragment.newInstance());
						return;
					} else {
						resIntent = new Intent();
						resBundle = new Bundle();
						errMsg = RegUtils.translateErrorMessage(activityContext, "Err08", "");						
					}
				}
				resBundle.putString("errMsg", errMsg);
				resIntent.putExtras(resBundle);
				setResult(Activity.RESULT_OK, resIntent);
				finish();
			}
		}
	};
	
	private void showFragment(Fragment fragment) {
		FragmentTransaction transaction
			= getFragmentManager().beginTransaction();
		transaction.add(R.id.frame,fragment);
		transaction.commit();
	}

}
