/*
 * Launcher screen that lists three hospitals, switches the language between Taiwan and China
 * Chinese, toggles a 6/8 button count, and prepares the local SQLite files. onCreate applies the
 * saved locale before super.onCreate. It copies the bundled Hospital.db over the database folder
 * on every start, and copies Hospital_User.db only when it is missing. It then either shows the
 * main view straight away, when the "noAnimation" extra is true, or starts the splash. On the
 * splash path splashHandler repeats the copies after 3 seconds, adds any missing REG_RECORD
 * columns, fades out the splash and opens the first-run screen when no "regAutoSave" preference is
 * stored. Choosing a hospital saves the language and starts M01_I03_Hospital_Main.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class FENNEFENActivity extends Activity implements View.OnClickListener {
	/**
	 * Value of the "regAutoSave" preference. Empty means the first-run screen is opened after the
	 * splash.
	 */
	private String autoSave;// 儲存資訊
	/**
	 * Country code saved as "regLangLocate". It defaults to the device's country and is toggled
	 * between "TW" and "CN".
	 */
	private String langLocate;// 儲存資訊
	/**
	 * Stays 0 until startSplash sets it to 1. splashHandler does its setup work only when it is 1,
	 * and otherwise re-posts itself every 3 seconds.
	 */
	private int splashState = 0;
	/**
	 * Toggled between 8 and 6 by the hidden button and passed to the hospital screen as
	 * "buttonCount".
	 */
	private int buttonCount = 8;
	SharedPreferences preferences;

	// ##################################################

	private LinearLayout item01Layout;
	private LinearLayout item02Layout;
	private TextView itemText01, itemText02, itemText03;

	private Button langSwitchButton;
	private Button hiddenButton;
	private TextView sizeLabel;

	private LinearLayout splashScreen;
	private Animation splashAnimation;

	private LinearLayout mainView;

	// ###########################################################

	/**
	 * 開始splash動畫
	 */
	private void startSplash() {
		// The loaded fade is started by splashHandler after the 3-second delay. Its end listener
		// reveals the main view.
		splashAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_gone);

		// Set before the delayed message is sent, so the handler takes the setup branch instead of
		// re-posting.
		splashState = 1;
		Message msg = new Message();
		msg.what = 0;
		splashHandler.sendMessageDelayed(msg, 3000);

		splashAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				showMainView();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
	}

	/**
	 * Saves the language, then calls finish so the hospital screen replaces this one and Back does
	 * not return here.
	 */
	private void openHospital(String hospitalId, String nickName) {
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalId);
		bundle.putString("hospitalName", nickName);
		bundle.putInt("buttonCount", buttonCount);
		bundle.putString("langlocate", langLocate);
		SharedPreferences preferences2 = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = preferences2.edit();
		editor2.putString("regLangLocate", langLocate);
		editor2.commit();
		Intent intent = new Intent(this, M01_I03_Hospital_Main.class);
		intent.putExtras(bundle);
		this.startActivity(intent);
		finish();
	}

	/**
	 * 設定show出mainview的內容
	 */
	private void showMainView() {
		// 內容設可顯示
		mainView.setVisibility(View.VISIBLE);
		splashScreen.setVisibility(View.GONE);
	}

	// Handler
	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {

				if (splashState == 1) {
					// 複製資料庫
					File file = new File("/data/data/" + "tw.org.fennefen.phonereg" + "/database/");

					// mkdir creates only the last directory level, and its result is not checked.
					if (!file.exists()) file.mkdir();

					try {
						InputStream myInput;
						// Hospital.db is overwritten on every pass, so the bundled hospital data
						// always replaces the device copy. Hospital_User.db below is copied only
						// when absent, which keeps the user's saved records.
						myInput = getBaseContext().getAssets().open("Hospital." + "db");

						String outFileName = "/data/data/" + "tw.org.fennefen.phonereg" + "/database/" + "Hospital." + "db";

						OutputStream myOutput = new FileOutputStream(outFileName);

						// transfer bytes from the inputfile to the
						// outputfile

						byte[] buffer = new byte[1024];
						int length;
						while ((length = myInput.read(buffer)) > 0) {
							myOutput.write(buffer, 0, length);
						}

						// Close the streams
						myOutput.flush();
						myOutput.close();
						myInput.close();

					}
					catch (Exception e) {
						e.printStackTrace();

					}

					// 複製註冊使用者的資料庫
					File f = new File("/data/data/" + "tw.org.fennefen.phonereg" + "/database/" + "Hospital_User." + "db");
					if (!f.exists()) {
						// 創建檔案夾
						File f2 = new File("/data/data/" + "tw.org.fennefen.phonereg" + "/database/");
						if (!f2.exists()) f2.mkdir();
						// 複製資料庫

						try {
							InputStream myInput;
							myInput = getBaseContext().getAssets().open("Hospital_User." + "db");

							String outFileName =
									"/data/data/" + "tw.org.fennefen.phonereg" + "/database/" + "Hospital_User." + "db";

							OutputStream myOutput = new FileOutputStream(outFileName);

							// transfer bytes from the inputfile to the
							// outputfile

							byte[] buffer = new byte[1024];
							int length;
							while ((length = myInput.read(buffer)) > 0) {
								myOutput.write(buffer, 0, length);
							}

							// Close the streams
							myOutput.flush();
							myOutput.close();
							myInput.close();

						}
						catch (Exception e) {
							e.printStackTrace();

						}
					}

					SQLiteDatabase mSqLiteDatabase =
							SQLiteDatabase.openOrCreateDatabase("/data/data/" + "tw.org.fennefen.phonereg" + "/database/"
									+ "Hospital_User." + "db", null);
					// Each ALTER TABLE has its own try because SQLite rejects adding a column that
					// already exists. On a current database every statement fails and is logged,
					// while an older one gains only the columns it lacks.
					try {
						mSqLiteDatabase.execSQL("ALTER TABLE " + "REG_RECORD" + " ADD COLUMN " + "USERNAME"
								+ " VARCHAR(20) ");

					}
					catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mSqLiteDatabase.execSQL("ALTER TABLE " + "REG_RECORD" + " ADD COLUMN " + "ISFIRST"
								+ " VARCHAR(20) ");

					}
					catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mSqLiteDatabase.execSQL("ALTER TABLE " + "REG_RECORD" + " ADD COLUMN " + "REGCODE"
								+ " VARCHAR(20) ");

					}
					catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mSqLiteDatabase.execSQL("ALTER TABLE " + "REG_RECORD" + " ADD COLUMN " + "PATNUMBER"
								+ " VARCHAR(20) ");

					}
					catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mSqLiteDatabase.execSQL("ALTER TABLE " + "REG_RECORD" + " ADD COLUMN " + "REC_DATETIME"
								+ " VARCHAR(14) ");

					}
					catch (Exception e) {
						e.printStackTrace();
					}

					try {
						mSqLiteDatabase.execSQL("ALTER TABLE " + "REG_RECORD" + " ADD COLUMN " + "IDTYPE"
								+ " VARCHAR(1) ");

					}
					catch (Exception e) {
						e.printStackTrace();
					}

					try {
						mSqLiteDatabase.execSQL("ALTER TABLE " + "REG_RECORD" + " ADD COLUMN " + "USERNAME"
								+ " VARCHAR(40) ");

					}
					catch (Exception e) {
						e.printStackTrace();
					}

					try {
						mSqLiteDatabase.execSQL("ALTER TABLE " + "REG_RECORD" + " ADD COLUMN " + "ROOMID"
								+ " VARCHAR(10) ");

					}
					catch (Exception e) {
						e.printStackTrace();
					}

					try {
						mSqLiteDatabase.execSQL("ALTER TABLE " + "REG_RECORD" + " ADD COLUMN " + "ROOMCODE"
								+ " VARCHAR(10) ");

					}
					catch (Exception e) {
						e.printStackTrace();
					}

					try {
						mSqLiteDatabase.execSQL("ALTER TABLE " + "REG_RECORD" + " ADD COLUMN " + "REGNUMBER"
								+ " VARCHAR(10) ");

					}
					catch (Exception e) {
						e.printStackTrace();
					}

					try {
						mSqLiteDatabase.execSQL("ALTER TABLE " + "REG_RECORD" + " ADD COLUMN " + "NOTICE"
								+ " VARCHAR(10) ");

					}
					catch (Exception e) {
						e.printStackTrace();
					}
					// The database is closed before the splash fades, so nothing stays open once
					// this screen is left.
					mSqLiteDatabase.close();

					// The view is made INVISIBLE while the fade runs; showMainView then sets it to
					// GONE when the animation ends.
					splashScreen.startAnimation(splashAnimation);
					splashScreen.setVisibility(View.INVISIBLE);

					// The first-run screen is started on top of this one and does not close it.
					if (autoSave.equals("")) {
						Intent intent = new Intent(FENNEFENActivity.this, M00_I01_FirstTimeRun.class);
						startActivity(intent);
					}

				} else {
					// 3秒後結束show
					sendEmptyMessageDelayed(0, 3000);
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 儲存使用語言
	 */
	private void saveLangLocale() {
		// Persists langLocate so the device-country default is saved on the first launch.
		SharedPreferences preferences2 = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = preferences2.edit();
		editor2.putString("regLangLocate", langLocate);
		editor2.commit();
	}

	/**
	 * 重新啟動當前activity<br>
	 * 設定新的使用語言
	 * 
	 */
	private void restartActivity() {
		// 目的為設定新的語言
		SharedPreferences preferences2 = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = preferences2.edit();
		editor2.putString("regLangLocate", langLocate);
		editor2.commit();
		// 重載自己
		finish();
		// Restarts with the same intent, so the new instance runs loadLocale again and inflates
		// its layout in the newly chosen language.
		this.startActivity(getIntent());
	}

	/**
	 * 取得使用語系<br>
	 */
	private void loadLocale() {
		Resources res;
		DisplayMetrics dm;
		Configuration conf;

		preferences = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
		autoSave = preferences.getString("regAutoSave", "");
		langLocate = "";
		langLocate = preferences.getString("regLangLocate", Locale.getDefault().getCountry());

		res = getResources(); // 拿到resource

		conf = res.getConfiguration(); // 拿到config

		dm = res.getDisplayMetrics();

		// code for the desired locale

		conf.locale = langLocate.equalsIgnoreCase("CN") ? Locale.CHINA : Locale.TAIWAN;

		res.updateConfiguration(conf, dm);
	}

	@Override
	public void onClick(View v) {

		// Items 01 to 03 map to positions 0 to 2, so this array must hold at least three ids, in
		// the same order as hospital_name_title.
		String[] hospitalCodelist = getResources().getStringArray(R.array.hospital_id);

		switch (v.getId()) {
			case R.id.item01:
				openHospital(hospitalCodelist[0], itemText01.getText().toString());
				break;
			case R.id.item02:
				openHospital(hospitalCodelist[1], itemText02.getText().toString());
				break;
			case R.id.item03:
				openHospital(hospitalCodelist[2], itemText03.getText().toString());
				break;
			case R.id.btn_lang_switch:
				// "TW" becomes "CN" and every other value becomes "TW". For example, a device
				// default of "US" switches to "TW".
				langLocate = langLocate.equalsIgnoreCase("TW") ? "CN" : "TW";
				// 設定到語言後要進入重新啟動程序
				restartActivity();
				break;

			case R.id.btnhidden:
				// The label shows the new count: 8 becomes "x6" and 6 becomes "x8".
				if (buttonCount == 6) {
					buttonCount = 8;
					sizeLabel.setText("x8");
				} else {
					buttonCount = 6;
					sizeLabel.setText("x6");
				}

			default:
				break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		loadLocale();

		super.onCreate(savedInstanceState);
		// 初始化第三方函式庫
		Fabric.with(this, new Crashlytics());

		setContentView(R.layout.main);
		TextView title = (TextView) findViewById(R.id.title);
		// The title is indented by 20 times R.dimen.dp pixels.
		int offset_x = this.getResources().getDimensionPixelOffset(R.dimen.dp) * 20;
		title.setPadding(offset_x, 0, 0, 0);

		autoSave = "";
		preferences = getSharedPreferences("USERDATA", Context.MODE_PRIVATE);
		autoSave = preferences.getString("regAutoSave", "");
		langLocate = "";
		langLocate = preferences.getString("regLangLocate", Locale.getDefault().getCountry());

		itemText01 = (TextView) findViewById(R.id.item_text_01);
		itemText02 = (TextView) findViewById(R.id.item_text_02);
		itemText03 = (TextView) findViewById(R.id.item_text_03);

		item01Layout = (LinearLayout) findViewById(R.id.item01);
		item01Layout.setOnClickListener(this);

		item02Layout = (LinearLayout) findViewById(R.id.item02);
		item02Layout.setOnClickListener(this);

		View item03Layout = findViewById(R.id.item03);
		item03Layout.setOnClickListener(this);

		// 切換語言button
		langSwitchButton = (Button) findViewById(R.id.btn_lang_switch);
		langSwitchButton.setOnClickListener(this);

		hiddenButton = (Button) findViewById(R.id.btnhidden);
		hiddenButton.setOnClickListener(this);
		sizeLabel = (TextView) findViewById(R.id.txt_size);

		// Writes the language chosen in loadLocale, so a device-default country becomes a stored
		// preference on first launch.
		saveLangLocale();

		// 複製資料庫
		File file = new File("/data/data/" + "tw.org.fennefen.phonereg" + "/database/");

		if (!file.exists()) file.mkdir();

		// Same copy as in splashHandler. It also runs here because the no-animation path never
		// reaches the handler.
		try {
			InputStream myInput;
			myInput = getBaseContext().getAssets().open("Hospital." + "db");

			String outFileName = "/data/data/" + "tw.org.fennefen.phonereg" + "/database/" + "Hospital." + "db";

			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the
			// outputfile

			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();

		}
		catch (Exception e) {
			e.printStackTrace();

		}

		File f = new File("/data/data/" + "tw.org.fennefen.phonereg" + "/database/" + "Hospital_User." + "db");
		// Only a missing Hospital_User.db is copied, so existing user records are never
		// overwritten.
		if (!f.exists()) {
			// 创建文件夹

			File f2 = new File("/data/data/" + "tw.org.fennefen.phonereg" + "/database/");
			if (!f2.exists()) f2.mkdir();
			// 复制数据库

			try {
				InputStream myInput;
				myInput = getBaseContext().getAssets().open("Hospital_User." + "db");

				String outFileName = "/data/data/" + "tw.org.fennefen.phonereg" + "/database/" + "Hospital_User." + "db";

				OutputStream myOutput = new FileOutputStream(outFileName);

				// transfer bytes from the inputfile to the
				// outputfile

				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				// Close the streams
				myOutput.flush();
				myOutput.close();
				myInput.close();

			}
			catch (Exception e) {
				e.printStackTrace();

			}
		}

		// Names are taken from the same positions as the ids read in onClick.
		String[] hospitalNames = getResources().getStringArray(R.array.hospital_name_title);
		itemText01.setText(hospitalNames[0]);
		itemText02.setText(hospitalNames[1]);
		itemText03.setText(hospitalNames[2]);
		splashScreen = (LinearLayout) findViewById(R.id.splashscreen);
		mainView = (LinearLayout) findViewById(R.id.mainView);

		// The "noAnimation" extra skips the splash and its delayed setup, including the REG_RECORD
		// column additions.
		boolean isNoSplash = getIntent().getBooleanExtra("noAnimation", false);
		if (isNoSplash) {
			showMainView();
		} else {
			startSplash();
		}
	}
}
