/*
 * Collects a phone number, checks it and sends an authentication request on a worker thread. When
 * the server returns status "Y", it opens M11_I08_Certify_Confirm with the returned identifiers.
 * When that screen comes back with RESULT_OK, this activity passes AuthCode, AuthResult and the
 * IDNumber it was started with back to its own caller. onCreate reads the Name, IDNumber, Birthday
 * and hospital extras that both steps rely on.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;
import tw.org.fennefen.phonereg.paymentActive.data.ConfirmRecord;
import tw.org.fennefen.phonereg.paymentActive.data.PaymentApiClient;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M11_I07_Certify extends FragmentActivity implements View.OnClickListener {

	private Button backButton;
	private Button certifyButton;

	private EditText phoneInput;
	private String hospital;
	private String name;
	private String birthday;
	private String idNumber;
	private ProgressDialog progressDialog;

	/**
	 * A blank record is stored before each request, then the worker thread replaces it with the
	 * server reply, which handler reads.
	 */
	private ConfirmRecord response;
	private DialogHelper dialog;

	private void requestCertify() {
	    final PaymentApiClient service = new PaymentApiClient();
	    response = new ConfirmRecord();

		// Both checks run before any progress dialog or thread starts, so invalid input never
		// reaches the network.
		if (phoneInput.getText().toString().trim().length() == 0) {
		    dialog.showText(RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseInputTel)));
			return;
		}

		if (PaymentUtils.matchesPattern(phoneInput.getText().toString().trim())==false) {
		    dialog.showText(RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPhone10)));
			return;
		}

		progressDialog = ProgressDialog.show(M11_I07_Certify.this, "", getString(R.string.PaymentLoading), true);

		// A new handler is made on the main thread for each request. It dismisses the progress
		// dialog before acting on either outcome.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			    progressDialog.dismiss();

			    if (response.status.equals("Y")) {
				Bundle mBundle = new Bundle();
				mBundle.putString("hospital", hospital);// 醫院代碼
				mBundle.putString("Name", name);
				mBundle.putString("Birthday", birthday);
				// confirmId is sent as eqptNo and amount as memberID; these are the keys the
				// confirm screen reads.
				mBundle.putString("eqptNo", response.confirmId);
				mBundle.putString("memberID", response.amount);

				Intent mIntent = new Intent(M11_I07_Certify.this,
					M11_I08_Certify_Confirm.class);

				mIntent.putExtras(mBundle);
				// The request code 330 is the one onActivityResult checks for.
				startActivityForResult(mIntent, 330);
			    } else {
				dialog.showTitledText(getString(R.string.PaymentAuthFail),
						RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", response.message),
						null);
			    }
			}
		};

		new Thread() {
			@Override
			public void run() {
			    // Only the hospital, the trimmed phone number and Build.PRODUCT, the device's
			    // product name, vary between calls; the other arguments are fixed literals.
			    response = service.authenticate(
				hospital,
				"886",
				phoneInput.getText().toString().trim(),
				"",
				"",
				"A",
				Build.PRODUCT,
				"",
				"zh-TW",
				"");
			    handler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or backed-out confirm screen fails this check, so this activity stays open
		// for another try.
		if (requestCode == 330 && resultCode == RESULT_OK) {

			Bundle mBundle = data.getExtras();
			Intent mIntent = new Intent(this, this.getClass());
			Bundle returnBundle = new Bundle();

			mBundle.getString("AuthCode");
			// AuthCode and AuthResult come from the confirm screen. IDNumber comes from this
			// activity's own extras.
			returnBundle.putString("AuthCode", mBundle.getString("AuthCode"));
			returnBundle
					.putString("AuthResult", mBundle.getString("AuthResult"));
			returnBundle.putString("IDNumber", idNumber);

			mIntent.putExtras(returnBundle);

			setResult(RESULT_OK, mIntent);
			finish();

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_m11i07_Back:
			finish();
			break;
		// As the last case, it needs no break.
		case R.id.btn_m11i07_certify:
			requestCertify();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m11_i07_certify);

		dialog = new DialogHelper(this);
		Bundle mBundle = this.getIntent().getExtras();
		name = mBundle.getString("Name");
		idNumber = mBundle.getString("IDNumber");
		birthday = mBundle.getString("Birthday");
		hospital = mBundle.getString("hospital");

		backButton = (Button) findViewById(R.id.btn_m11i07_Back);
		certifyButton = (Button) findViewById(R.id.btn_m11i07_certify);

		backButton.setOnClickListener(this);
		certifyButton.setOnClickListener(this);

		phoneInput = (EditText) findViewById(R.id.edt_m11i07_cell_phone);
	}

}
