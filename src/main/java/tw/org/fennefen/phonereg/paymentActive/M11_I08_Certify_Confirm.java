/*
 * Takes the authentication code, sends it with hospital, memberId and eqptNo from the extras to
 * completeAuthenticate on a worker thread, and shows the server's reply. On success the dialog's
 * cancel listener calls returnResult. returnResult marks the "payment" CertifyPrefs as certified
 * and returns AuthCode with AuthResult "Y" to M11_I07_Certify, which forwards them.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;
import tw.org.fennefen.phonereg.paymentActive.data.PairRecord;
import tw.org.fennefen.phonereg.paymentActive.data.PaymentApiClient;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M11_I08_Certify_Confirm extends FragmentActivity implements View.OnClickListener {

	private Button backButton;
	private Button sureButton;

	private EditText authCodeInput;

	private String hospital;
	private String name;
	private String birthday;
	private String eqptNo;
	private String memberId;
	private ProgressDialog progressDialog;
	private DialogHelper dialog;
	/**
	 * The server reply: key "Y" means success, and value holds the message to show.
	 */
	private PairRecord response;

	private void confirmAuth() {
	    final PaymentApiClient service = new PaymentApiClient();
	    response = new PairRecord();

	    // The trimmed code is captured once, so the worker thread sends exactly what was checked
	    // here.
	    final String code = authCodeInput.getText().toString().trim();
	    if (code.length() == 0) {
		dialog.showText(RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseInputAuthCode)));
		return;
	    }

	    progressDialog = ProgressDialog.show(M11_I08_Certify_Confirm.this,
						 "", getString(R.string.PaymentLoading), true);

	    final Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
			progressDialog.dismiss();

			// On success, an empty value is replaced with the PaymentAuthSuccess text, so the user
			// always sees a message.
			if (response.key.equals("Y")) {
			    String text = response.value;

			    if (response.value.equals("")) {
				text = getString(R.string.PaymentAuthSuccess);
			    }
			    // returnResult runs only from this cancel listener, so the result is sent back
			    // only once the success dialog is cancelled.
			    dialog.showTitledText("",
				RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", text),
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					    returnResult();
					}
				    });
			} else {
			    // On failure no listener is given, so the screen stays open and the user can
			    // correct the code and retry.
			    dialog.showTitledText("",
				RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", response.value),
				    null);
			}
		    }
		};

	    new Thread() {
		@Override
		public void run() {
		    // memberId and eqptNo are the values M11_I07_Certify got from its authenticate reply.
		    response = service.completeAuthenticate(hospital, memberId, eqptNo, code, "zh-TW", "");
		    handler.sendEmptyMessage(0);
		}
	    }.start();
	}

	/**
	 * Reads the code field again instead of using the captured value. It records certification
	 * before setting the result, and AuthResult is always "Y" on this path.
	 */
	public void returnResult() {

	    String code = authCodeInput.getText().toString().trim();
	    CertifyPrefs.getInstance(this, "payment")
	    	.setCertified();

	    Bundle bundle = new Bundle();
	    bundle.putString("hospital", hospital);
	    bundle.putString("AuthCode", code);
	    bundle.putString("AuthResult", "Y");

	    Intent intent = new Intent(this, this.getClass());
	    intent.putExtras(bundle);

	    setResult(RESULT_OK, intent);

	    finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_m11i08_Back:
			finish();
			break;
		case R.id.btn_m11i08_sure:
			// As the last case, it needs no break.
			confirmAuth();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m11_i08_certify_confirm);

		dialog = new DialogHelper(this);

		Bundle mBundle = this.getIntent().getExtras();
		hospital = mBundle.getString("hospital");
		name = mBundle.getString("Name");
		birthday = mBundle.getString("Birthday");
		// These keys must match the ones M11_I07_Certify puts in the bundle.
		eqptNo = mBundle.getString("eqptNo");
		memberId = mBundle.getString("memberID");

		backButton = (Button) findViewById(R.id.btn_m11i08_Back);
		sureButton = (Button) findViewById(R.id.btn_m11i08_sure);

		backButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);

		authCodeInput = (EditText) findViewById(R.id.edt_m11i08_auth_code);
	}

}
