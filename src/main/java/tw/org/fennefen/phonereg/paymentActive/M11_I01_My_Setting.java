/*
 * Settings home for the payment feature, with an edit entry, a certification entry and a
 * certification status label. onCreate reads the hospital extras, wires the three click targets,
 * opens the "payment" CertifyPrefs store and shows the current status. Edit opens
 * M11_I02_My_Family_List in "edit" mode, and the certify row opens M11_I07_Certify for a result.
 * Both openings first check the network and show the Err01 dialog when it is unavailable. An OK
 * result from M11_I07_Certify refreshes the status, and once certified, taps on the certify row
 * are ignored.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.org.fennefen.phonereg.R;

/**
 * 隸屬：【繳費】之【我的設定】-->【主功能頁】
 *
*/
public class M11_I01_My_Setting extends FragmentActivity implements View.OnClickListener {
	private String hospital;
	private Button back;
	private String hospitalName;

	private CertifyPrefs certStore;
	private Button btn_MySetting_edit;
	private LinearLayout ll_mySetting_certify;
	/**
	 * Set by refreshCertStatus and read in onClick; it must be set before the first click, which
	 * onCreate ensures.
	 */
	private Boolean certified;

	/**
	 * Matches the M11_I07_Certify result in onActivityResult.
	 */
	private static final int REQUEST_CERTIFY = 312;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m11_i01_my_setting);

		Bundle extras = this.getIntent().getExtras();

		hospital = extras.getString("hospital");
		this.hospitalName = extras.getString("hospitalName");

		back = (Button)findViewById(R.id.btnHospitalBack);
		back.setOnClickListener(this);

		// 設定按鈕
		btn_MySetting_edit = (Button)findViewById(R.id.btn_MySetting_edit);
		btn_MySetting_edit.setOnClickListener(this);

		// 憑證狀態按鈕
		ll_mySetting_certify = (LinearLayout)findViewById(R.id.ll_mySetting_certify);
		ll_mySetting_certify.setOnClickListener(this);

		// Must be created before refreshCertStatus, which reads it on the next line.
		certStore = CertifyPrefs.getInstance(this, "payment");

		this.refreshCertStatus();

	}

	private void openEdit() {

		if (!PaymentUtils.isNetworkAvailable(getApplicationContext())) {
			// 沒有網路
			AlertDialog.Builder dialog = new AlertDialog.Builder(M11_I01_My_Setting.this);
			PaymentUtils.showPaymentErrorDialog(getApplicationContext(), "Err01", "", dialog);
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospital);
		bundle.putString("hospitalName", hospitalName);
		// The "fun" extra set to "edit" is passed on to M11_I02_My_Family_List.
		bundle.putString("fun", "edit");

		Intent intent = new Intent(M11_I01_My_Setting.this, M11_I02_My_Family_List.class);

		intent.putExtras(bundle);

		M11_I01_My_Setting.this.startActivity(intent);
	}

	private void openCertify() {
		if (!PaymentUtils.isNetworkAvailable(getApplicationContext())) {
			// 沒有網路
			AlertDialog.Builder dialog = new AlertDialog.Builder(M11_I01_My_Setting.this);
			PaymentUtils.showPaymentErrorDialog(getApplicationContext(), "Err01", "", dialog);
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospital);
		Intent intent = new Intent(this, M11_I07_Certify.class);

		intent.putExtras(bundle);

		// Started for a result, so the status label can refresh when certification finishes.
		startActivityForResult(intent, REQUEST_CERTIFY);

	}

	/**
	 * Reads isCertified from the store and shows the certified text in textColor1 or the
	 * not-certified text in colorRed.
	 */
	public void refreshCertStatus() {
		TextView certStatusView = (TextView) findViewById(R.id.btn_mySetting_cer);
		certified = certStore.isCertified();
		if(certified) {
			certStatusView.setText(getString(R.string.PaymentCertified));
			certStatusView.setTextColor(getResources().getColor(R.color.textColor1));
		} else {
			certStatusView.setText(getString(R.string.PaymentNoCertify));
			certStatusView.setTextColor(getResources().getColor(R.color.colorRed));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CERTIFY) {
			// Any other result code, such as a cancel, leaves the status label unchanged.
			if(resultCode == RESULT_OK) {
				this.refreshCertStatus();
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnHospitalBack:
				finish();
				break;
			case R.id.btn_MySetting_edit:
				openEdit();
				break;
			case R.id.ll_mySetting_certify:
				// Once certified, the certify row no longer opens the certification screen.
				if(certified) {
					return;
				}
				openCertify();
				break;
		}
	}

}
