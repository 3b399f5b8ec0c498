/*
 * Acts as the home screen for one hospital: it shows the hospital's name, phone lines and noon
 * schedules, and sends each button to another screen. The hospital id and name come from the
 * launching intent and are re-read in refreshHospitalInfo on every onResume. Most navigation
 * methods forward them in a Bundle, though key names differ per target screen. When the network is
 * up at creation, a WebServiceManager requests ads, and onResult turns a list of ads into a
 * scrolling marquee; onResume also starts a version check and onDestroy cancels the loader.
 */
package tw.org.fennefen.phonereg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import tw.org.fennefen.phonereg.model.AdItem;
import tw.org.fennefen.phonereg.paymentActive.M10_I02_ID_Enter;
import tw.org.fennefen.phonereg.paymentActive.M11_I02_My_Family_List;
import tw.org.fennefen.phonereg.staffcorner.model.HospitalInfo;
import tw.org.fennefen.phonereg.staffcorner.view.Login;
import tw.org.fennefen.phonereg.util.view.ActionButton;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.MarqueeTextView;
import tw.org.fennefen.phonereg.util.view.TitleBar;

/**
 * M01_I03_Hospital_Main.java
 * <p/>
 * 醫院首頁
 */
public class M01_I03_Hospital_Main extends ActivityParent implements
		View.OnClickListener {
	private Button infoButton;
	private Button trafficButton;
	private Button callStatusButton;
	private Button registerButton;
	private Button regQueryButton;
	private Button paymentButton;
	private Button paymentQueryButton;
	private Button symbolNoteButton;
	private Button noticesButton;
	private Button doctorInfoButton;
	private Button healthInfoButton;
	private Button reportSearchButton;
	private Button staffCornerButton;
	private Button systemSettingButton;
	private Button aboutButton;

	private TextView titleText;
	private TextView telLine1, telLine2, telLine3, telLine4;
	private TextView noon1Text, noon2Text, noon3Text;
	private TextView tel1Text, tel2Text, tel3Text, tel4Text;
	private String hospitalId;
	private String hospitalName;
	/**
	 * Stays null when there was no network in onCreate; onResume and onDestroy skip it in that
	 * case.
	 */
	private WebServiceManager adLoader;

	private DialogHelper messageDialog;

	/**
	 * 頁面Title回首頁處理
	 */
	private View.OnClickListener homeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(M01_I03_Hospital_Main.this,
					FENNEFENActivity.class);
			intent.putExtra("noAnimation", true);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Opens the family list in "query" mode, the same screen M00_I02_MySetting opens with "edit";
	 * the payment query button uses it.
	 */
	private void startScan() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, M11_I02_My_Family_List.class);
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("fun", "query");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 電話撥號處理
	 * @param phoneNumber
	 */
	private void dialPhone(final String phoneNumber) {
		// Nothing happens until the user confirms the dialog. The number dialed is the text of the
		// tapped phone view.
		messageDialog.showMessage(R.string.callTel,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// ACTION_CALL places the call directly instead of opening the dialer, so
						// the app needs the CALL_PHONE permission; without it, it is asked for and
						// the number is tapped again once granted.
						if (android.support.v4.content.ContextCompat.checkSelfPermission(activityContext, "android.permission.CALL_PHONE") != 0) {
							android.support.v4.app.ActivityCompat.requestPermissions(M01_I03_Hospital_Main.this, new String[]{"android.permission.CALL_PHONE"}, 98);
							return;
						}
						// The shown text goes into a tel: URI as is, so "02-1234" becomes
						// tel:02-1234.
						intent.setAction("android.intent.action.CALL");
						intent.setData(Uri.parse("tel:" + phoneNumber));
						startActivity(intent);
					}
				}
		);
	}

	/**
	 * Sends the id and name under "HOSP_ID" and "HOSP_NAME" rather than the keys other screens
	 * get; the names must match what the payment screen reads.
	 */
	private void openPayment() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, M10_I02_ID_Enter.class);
		bundle.putString("HOSP_NAME", hospitalName);
		bundle.putString("HOSP_ID", hospitalId);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Uses "hospitalID" for the id here, a different key from the "hospital" used by most other
	 * targets.
	 */
	private void openReportSearch() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, M13_I01_ReportSearch.class);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("hospitalID", hospitalId);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void openHealthInfo() {
		Intent intent = new Intent(this, M12_I01_HealthRoot.class);
		startActivity(intent);
	}

	/**
	 * Also finishes this screen, because M00_I02_MySetting's save step starts a fresh hospital
	 * main screen with the updated choice.
	 */
	private void openSystemSettings() {
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		Intent intent = new Intent(this, M00_I02_MySetting.class);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Built in refreshHospitalInfo from the current id and name, and handed to the staff login as
	 * a Parcelable under "Hospital_Info".
	 */
	private HospitalInfo hospitalInfo;

	private void openStaffCorner() {
		Intent intent;
		Bundle bundle = new Bundle();
		bundle.putParcelable("Hospital_Info", hospitalInfo);

		intent = new Intent(this, Login.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void openAbout() {
		Intent intent = new Intent(this, M00_I00_About.class);
		startActivity(intent);
	}

	/**
	 * 掛號查詢處理
	 */
	private void openRegQuery() {
		if (!RegUtils.isNetworkAvailable(getApplicationContext())) {
			String errorMessages = RegUtils.translateErrorMessage(
					activityContext,
					"Err01",
					""
			);
			DialogHelper dialogHelper = new DialogHelper(activityContext);
			dialogHelper.showText(errorMessages);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		Intent intent = new Intent(this, M04_i07_Reg_Query.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void openDoctorInfo() {// 醫師時刻表
	}

	private void openNotices() {
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		Intent intent = new Intent(this, M05_I00_RegRec.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/*
	 * 進入 選擇看診科別
	 */
	private void openRegister() {
		if (!RegUtils.isNetworkAvailable(getApplicationContext())) {
			String errorMessages = RegUtils.translateErrorMessage(
					activityContext,
					"Err01",
					""
			);
			DialogHelper dialogHelper = new DialogHelper(activityContext);
			dialogHelper.showText(errorMessages);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		Intent intent = new Intent(this, M03_I06_Reg_Dept_List.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Shares CStaticData with openTraffic. The two differ only in the "type" value and in which
	 * button's label is sent as the title.
	 */
	private void openHospitalInfo() {
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("type", "info");
		bundle.putString("title", infoButton.getText().toString());
		bundle.putInt("iLevel", 1);

		Intent intent = new Intent(this, CStaticData.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void openTraffic() {
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("type", "traffic");
		bundle.putString("title", trafficButton.getText().toString());
		bundle.putInt("iLevel", 1);

		Intent intent = new Intent(this, CStaticData.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * This network check reuses messageDialog and translates the error with the application
	 * context, unlike openRegister and openRegQuery.
	 */
	private void openCallStatus() {
		if (!RegUtils.isNetworkAvailable(getApplicationContext())) {
			String errorMessages = RegUtils.translateErrorMessage(
					getApplicationContext(),
					"Err01",
					""
			);

			messageDialog.showText(errorMessages);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		Intent intent = new Intent(
				this,
				M06_I09_CallDeptList.class
		);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/*
	 * 重新整理醫院名稱
	 */
	private void refreshHospitalInfo() {
		Bundle extras = this.getIntent().getExtras();
		hospitalId = extras.getString("hospital");
		hospitalName = extras.getString("hospitalName");

		titleText.setText(hospitalName);

		hospitalInfo = new HospitalInfo(hospitalId, hospitalName);

		doctorInfoButton.setVisibility(View.INVISIBLE);
		// Holds the hospital_id array; only entries 0 and 1 are compared.
		String[] hospitalTels = getResources().getStringArray(
				R.array.hospital_id
		);
		String[] hospitalTel_name = new String[0];
		String[] hospitalTel_number = new String[0];

		String[] hospitalnoon_time = new String[0];
		doctorInfoButton.setVisibility(View.INVISIBLE);

		if (hospitalId.equals(hospitalTels[0])) {
			callStatusButton.setVisibility(View.VISIBLE);
			registerButton.setVisibility(View.VISIBLE);
			regQueryButton.setVisibility(View.VISIBLE);
			noticesButton.setVisibility(View.VISIBLE);
			hospitalTel_name = getResources().getStringArray(
					R.array.array_tel_name_0
			);
			hospitalTel_number = getResources().getStringArray(
					R.array.array_tel_0
			);
			hospitalnoon_time = getResources().getStringArray(
					R.array.noon_time_main_0
			);
		} else {
			if (hospitalId.equals(hospitalTels[1])) {
				hospitalTel_name = getResources().getStringArray(
						R.array.array_tel_name_1
				);
				hospitalTel_number = getResources().getStringArray(
						R.array.array_tel_1
				);
				hospitalnoon_time = getResources().getStringArray(
						R.array.noon_time_main_1
				);
			}
		}
		//電話號碼
		for (int index = 0; index < hospitalTel_name.length; index++) {
			switch (index) {
				case 0:
					telLine1.setText(hospitalTel_name[index]);
					// The whole number is underlined. The same view is clickable, and its text is
					// what onClick passes to dialPhone.
					SpannableString content = new SpannableString(hospitalTel_number[index]);
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					tel1Text.setText(content);
					//班表
					noon1Text.setText(hospitalnoon_time[index]);
					break;
				case 1:
					telLine2.setText(hospitalTel_name[index]);
					SpannableString content2 = new SpannableString(hospitalTel_number[index]);
					content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
					tel2Text.setText(content2);
					//班表
					noon2Text.setText(hospitalnoon_time[index]);
					break;
				case 2:
					telLine3.setText(hospitalTel_name[index]);
					SpannableString content3 = new SpannableString(hospitalTel_number[index]);
					content3.setSpan(new UnderlineSpan(), 0, content3.length(), 0);
					tel3Text.setText(content3);
					//班表
					noon3Text.setText(hospitalnoon_time[index]);
					break;
				case 3:
					telLine4.setText(hospitalTel_name[index]);
					SpannableString content4 = new SpannableString(hospitalTel_number[index]);
					content4.setSpan(new UnderlineSpan(), 0, content4.length(), 0);
					tel4Text.setText(content4);
					break;
			}
		}
		titleText.setText(hospitalName);


	}

	@Override
	public void onResult(Object obj) {
		StringBuilder tempString;
		List<AdItem> adlist;

		super.onResult(obj);
		if (obj == null) {
			return;
		}

		try {
			tempString = new StringBuilder();
			adlist = (List<AdItem>) obj;

			if (adlist.size() == 0) {
				return;
			}

			for (int i = 0; i < adlist.size(); i++) {
				tempString.append(adlist.get(i).getTitle());
				tempString.append("  ");
				tempString.append(adlist.get(i).getContent());
				tempString.append("     ");
			}

			findViewById(R.id.ad_textView).setVisibility(View.VISIBLE);
			((MarqueeTextView) findViewById(R.id.ad_textView)).setText(tempString.toString());
			((MarqueeTextView) findViewById(R.id.ad_textView)).startMarquee(10.0F);
		} catch (Exception exception) {
			findViewById(R.id.ad_textView).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		switch (id) {
			case R.id.btnHospitalInfo:// 醫療環境
				openHospitalInfo();
				break;
			case R.id.btnHospitalTraffic:// 交通資訊
				openTraffic();
				break;
			case R.id.btnHospitalCallStatus:// 叫號狀況
				openCallStatus();
				break;
			case R.id.btnHospitalRegister:// 現場掛號
				openRegister();
				break;
			case R.id.btnHospitalRegQuery:// 掛號查詢
				openRegQuery();
				break;
			case R.id.btnHospitalNotices:// 醫院公告
				openNotices();
				break;
			case R.id.txtTel1:
			case R.id.txtTel2:
			case R.id.txtTel3:
			case R.id.txtTel4:
				TextView hospitalTelText;
				// Maps the tapped id to its field so the number dialed is exactly the text shown
				// in that view. The default branch cannot be reached from the four outer cases.
				switch (id) {
					case R.id.txtTel1:
						hospitalTelText = tel1Text;
						break;
					case R.id.txtTel2:
						hospitalTelText = tel2Text;
						break;
					case R.id.txtTel3:
						hospitalTelText = tel3Text;
						break;
					case R.id.txtTel4:
						hospitalTelText = tel4Text;
						break;
					default:
						return;
				}
				dialPhone(hospitalTelText.getText().toString());
				break;
			case R.id.btnSlowNote:// 慢箋查詢
				// Only the hospital id is passed to the slow note screen.
				Intent intent = new Intent(this, M17_I00_SlowNote.class);
				Bundle budle = new Bundle();
				budle.putString("hospital", hospitalId);
				intent.putExtras(budle);

				startActivity(intent);
				break;
			case R.id.btn_m01i03_doct_info:// 醫師時刻表
				openDoctorInfo();
				break;
			case R.id.btn_staff_corner:// 員工專區
				openStaffCorner();
				break;
			case R.id.btn_symbol_note:// 符號說明
				// Reuses the health list screen with "QueryType" 3 and the symbol_note string as
				// its title.
				Bundle bundle = new Bundle();
				bundle.putString(
						"title",
						getResources().getString(R.string.symbol_note)
				);
				bundle.putInt("QueryType", 3);
				Intent m12i02_searchIDIntent = new Intent(this, M12_I02_HealthList.class);
				m12i02_searchIDIntent.putExtras(bundle);
				startActivity(m12i02_searchIDIntent);

				break;

			case R.id.about:
				openAbout();
				break;
			case R.id.btnHospitalsetsyetem:
				// 系統設定
				openSystemSettings();
				break;
			case R.id.btnHospitalHealthinfo:
				openHealthInfo();
				break;
			case R.id.btnReportSearch:
				openReportSearch();
				break;
			case R.id.btnPayment:
				openPayment();
				break;
			case R.id.btnPaymentQuery:
				startScan();
				break;
			default:
				break;
		}
	}

	/**
	 * Binds views and listeners only; the hospital name, phones and schedules are filled in
	 * onResume, which follows this on every start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m01_i03_hospital_main);

        messageDialog = new DialogHelper(
                activityContext
        );

		//Initial custom title bar
		ActionButton homeButton = new ActionButton(
				0,
				homeListener,
				R.drawable.home_button_background
		);

		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.fennefen_title, homeButton);

        infoButton = (Button) findViewById(R.id.btnHospitalInfo);
		trafficButton = (Button) findViewById(R.id.btnHospitalTraffic);
		callStatusButton = (Button) findViewById(R.id.btnHospitalCallStatus);
		registerButton = (Button) findViewById(R.id.btnHospitalRegister);
		regQueryButton = (Button) findViewById(R.id.btnHospitalRegQuery);
		noticesButton = (Button) findViewById(R.id.btnHospitalNotices);

		doctorInfoButton = (Button) findViewById(R.id.btn_m01i03_doct_info);
		staffCornerButton = (Button) findViewById(R.id.btn_staff_corner);
		systemSettingButton = (Button) findViewById(R.id.btnHospitalsetsyetem);
		healthInfoButton = (Button) findViewById(R.id.btnHospitalHealthinfo);
		reportSearchButton = (Button) findViewById(R.id.btnReportSearch);
		paymentButton = (Button) findViewById(R.id.btnPayment);
		paymentQueryButton = (Button) findViewById(R.id.btnPaymentQuery);
		aboutButton = (Button) findViewById(R.id.about);

		symbolNoteButton = (Button) findViewById(R.id.btn_symbol_note);
		Button slowNoteButton = (Button) findViewById(R.id.btnSlowNote);

		infoButton.setOnClickListener(this);
		trafficButton.setOnClickListener(this);
		callStatusButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		regQueryButton.setOnClickListener(this);
		noticesButton.setOnClickListener(this);

		doctorInfoButton.setOnClickListener(this);
		staffCornerButton.setOnClickListener(this);
		systemSettingButton.setOnClickListener(this);
		healthInfoButton.setOnClickListener(this);
		reportSearchButton.setOnClickListener(this);
		paymentButton.setOnClickListener(this);
		paymentQueryButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);

		symbolNoteButton.setOnClickListener(this);
		slowNoteButton.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.txtHospitalTitle);
		telLine1 = (TextView) findViewById(R.id.txtHpsotialTelLine1);
		telLine2 = (TextView) findViewById(R.id.txtHpsotialTelLine2);
		telLine3 = (TextView) findViewById(R.id.txtHpsotialTelLine3);
		telLine4 = (TextView) findViewById(R.id.txtHpsotialTelLine4);

		noon1Text = (TextView) findViewById(R.id.txt_hospital_man_noon1);
		noon2Text = (TextView) findViewById(R.id.txt_hospital_man_noon2);
		noon3Text = (TextView) findViewById(R.id.txt_hospital_man_noon3);

		tel1Text = (TextView) findViewById(R.id.txtTel1);
		tel2Text = (TextView) findViewById(R.id.txtTel2);
		tel3Text = (TextView) findViewById(R.id.txtTel3);
		tel4Text = (TextView) findViewById(R.id.txtTel4);

		tel1Text.setOnClickListener(this);
		tel2Text.setOnClickListener(this);
		tel3Text.setOnClickListener(this);
		tel4Text.setOnClickListener(this);

		//Request ads
		if (RegUtils.isNetworkAvailable(this)) {
			// The ad request is started only here, once per instance; onResume only runs version
			// checks on this loader.
			adLoader = new WebServiceManager(new WeakReference<>(this), this);
			adLoader.startRequest(false, null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels the loader's task only when onCreate created one.
		if (adLoader != null) {
			adLoader.cancelTask();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 設定 醫院名稱、電話及 班表 文字
		refreshHospitalInfo();

		// Checks the network again on each resume; without a loader from onCreate, this instance
		// never runs the version check.
		if (RegUtils.isNetworkAvailable(this) && adLoader != null) {
			adLoader.startVersionCheck();
		}

	}
}
