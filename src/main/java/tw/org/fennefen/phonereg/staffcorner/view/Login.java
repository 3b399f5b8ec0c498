/*
 * Staff sign-in screen. A click on the login button checks that both fields have text, stores or
 * clears the remembered account according to the checkbox, and sends a CheckPasswordRequest. Its
 * reply reaches loginHandler, which either opens FunctionList with the hospital, the returned
 * doctor id and the login id, or shows an error. A remembered account is shown with all but its
 * first four characters masked while the real value is kept in rawId. getLoginId prefers rawId,
 * and touching the field clears both so a new ID can be typed.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.staffcorner.model.CheckPasswordRequest;
import tw.org.fennefen.phonereg.staffcorner.model.Credentials;
import tw.org.fennefen.phonereg.staffcorner.model.HospitalInfo;
import tw.org.fennefen.phonereg.util.callback.AppPreferences;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class Login extends ActivityParent implements View.OnClickListener {

	private EditText idField;
	private EditText passwordField;
	private CheckBox savePasswordBox;
	private CheckPasswordRequest loginTask;
	private AppPreferences credentialStore;
	private HospitalInfo hospitalInfo;

	/**
	 * Non-null only while the ID field shows a masked remembered account; it holds the unmasked
	 * value.
	 */
	private String rawId = null;
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.response) {
				// A missing task or a null result shows an error dialog, and isLoginFailed is
				// never reached in that case.
				if (loginTask == null || loginTask.getResult() == null) {
					new DialogHelper(activityContext).showMessage(R.string.ERROR_MSG_01);
					return;
				}
				if (!isLoginFailed()) {
					Bundle bundle = new Bundle();
					bundle.putParcelable("Hospital_Info", hospitalInfo);
					// The request's result string is passed on as the doctor id for later screens.
					bundle.putString("Doctor_Id", loginTask.getResult());
					bundle.putString("Id", getLoginId());

					Intent intent = new Intent(Login.this, FunctionList.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else {
					new DialogHelper(activityContext).showMessage(R.string.login_fail);
				}
			}
		}
	};

	/**
	 * Stores the full ID in rawId and returns it with the characters from index 4 onward replaced
	 * by bullets. For example, an eight-character ID keeps its first four characters followed by
	 * four bullets. IDs of four characters or fewer come back unchanged.
	 */
	private String maskId(String inputId) {
		rawId = inputId;
		if (inputId.length() > 4) {
			String replacement = "";
			for (int i = 4; i < inputId.length(); i++) {
				replacement += "•";
			}
			inputId = inputId.replace(inputId.substring(4, inputId.length()), replacement);
		}
		return inputId;
	}

	/**
	 * Saves the ID and password when the checkbox is checked and blanks both otherwise; runs on
	 * every checkbox change and before each login attempt.
	 */
	private void startScan() {
		if (savePasswordBox.isChecked()) {
			credentialStore.saveAccount(getLoginId());
			credentialStore.savePassword(getPassword());
		}
		else {
			credentialStore.saveAccount("");
			credentialStore.savePassword("");
		}
	}

	/**
	 * Returns the remembered unmasked ID while one is shown, otherwise the typed text, so the
	 * masked text is never sent.
	 */
	private String getLoginId() {
		if (rawId == null) {
			return idField.getText().toString();
		}
		else {
			return rawId;
		}
	}

	private String getPassword() {
		return passwordField.getText().toString();
	}

	private boolean isIdEmpty() {
		return "".equals(idField.getText().toString());
	}

	private boolean isPasswordEmpty() {
		return "".equals(passwordField.getText().toString());
	}

	private boolean isLoginFailed() {
		// A failed check comes back as the literal text anyType{}; any other non-null result
		// counts as success.
		return loginTask.getResult().equals("anyType{}");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.login) {
			if (isIdEmpty()) {
				new DialogHelper(activityContext).showMessage(R.string.ID_hint);
			}
			else if (isPasswordEmpty()) {
				new DialogHelper(activityContext).showMessage(R.string.password_hint);
			}
			else {
				// Saving first means the checkbox state at click time decides what is remembered,
				// even if the login then fails.
				startScan();
				Credentials credentials = new Credentials(getLoginId(),
					getPassword());
				loginTask = new CheckPasswordRequest(credentials, loginHandler, activityContext);
				loginTask.sendRequest();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_staff_corner_login);
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.staff_corner_title);
		Intent intent = getIntent();
		hospitalInfo = intent.getParcelableExtra("Hospital_Info");
		idField = (EditText) findViewById(R.id.id);
		passwordField = (EditText) findViewById(R.id.password);

		savePasswordBox = (CheckBox) findView(R.id.save);

		savePasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				savePasswordBox.setChecked(isChecked);
				startScan();
			}
		});
		Button button = (Button) findViewById(R.id.login);
		button.setOnClickListener(this);

		credentialStore = AppPreferences.getInstance(activityContext);
		// Fills the fields only when both account and password were stored; if either is empty,
		// both fields stay blank.
		if (!"".equals(credentialStore.getAccount()) && !"".equals(credentialStore.getPassword())) {
			idField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			idField.setText(maskId(credentialStore.getAccount()));
			passwordField.setText(credentialStore.getPassword());
			savePasswordBox.setChecked(true);
		}

		idField.setInputType(InputType.TYPE_CLASS_TEXT
			| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		// The ID is drawn with the password transformation, so it appears as dots on screen.
		idField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		idField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// only the masked, remembered ID is cleared; a typed one stays
				if (rawId != null) {
					idField.setText("");
					rawId = null;
				}
				return false;
			}
		});
	}

}
