/*
 * Lets the user add or edit a family member: name, ID number, birthday, photo, bank details and a
 * certification result. Members are kept in one HashMap keyed by ID number, read from and written
 * back to the "myFamily" preference as a HexSerializer string. Edit mode is chosen when the caller
 * passes an "IDNumber" extra, and the form is filled from that entry. Bank selection (request
 * 100), certification (300), camera (888) and gallery (999) run as child activities whose results
 * onActivityResult folds into the fields. Saving validates the form, replaces the old map entry,
 * commits the map and finishes with RESULT_OK.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;
import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M11_I03_Family_Add extends PaymentActivityParent implements View.OnClickListener
{


	private Button backButton, birthdayButton, saveButton;
	private EditText nameEdit, idNumberEdit, accountEdit;
	private TextView bankText, titleText;
	private SingleLineTextView certText;
	/**
	 * Key is the member's ID number and value a FamilyMember; it holds every stored member, not
	 * only the one on screen, so the whole map is written back on save.
	 */
	private HashMap familyMap;
	/**
	 * birthday holds yyyyMMdd; it stays "" until the picker is used or an unslashed stored
	 * birthday is loaded.
	 */
	private String birthday, bankNo, bankName, account;
	private ImageView photoView;

	/**
	 * familyIdNumber is the map key of the member being edited, or null when adding; a successful
	 * certification replaces it with the typed ID.
	 */
	private String hospitalId, familyIdNumber;
	private String funMode;
	private DialogHelper messageDialog;

	private LinearLayout bankRow, certRow;
	private RelativeLayout photoRow;
	/**
	 * authResult starts as "N" and counts as certified only when it equals "Y" (any case) and
	 * authCode is non-empty.
	 */
	private String authCode, authResult = "N";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m11_i03_family_add);

		messageDialog = new DialogHelper(this);

		SharedPreferences preferences = getSharedPreferences("myFamilyFile", 0);
		try
		{
			// With no stored value, an empty map is serialized and deserialized, so familyMap
			// starts empty.
			familyMap = (HashMap) HexSerializer.deserialize(preferences.getString("myFamily", HexSerializer.serialize(new HashMap<String, FamilyMember>())));
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		Bundle bundle = this.getIntent().getExtras();
		birthday = "";
		hospitalId = bundle.getString("hospital");
		familyIdNumber = bundle.getString("IDNumber");
		// With no "fun" extra the mode defaults to "edit"; it is only passed back unchanged in the
		// save result.
		funMode = bundle.getString("fun") == null ? "edit" : bundle.getString("fun");

		backButton = (Button) findViewById(R.id.btn_m11i03_Back);
		birthdayButton = (Button) findViewById(R.id.btn_m11i03_Birthday);
		saveButton = (Button) findViewById(R.id.btn_m11i03_Save);

		backButton.setOnClickListener(this);
		birthdayButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		nameEdit = (EditText) findViewById(R.id.edt_m11i03_name);
		idNumberEdit = (EditText) findViewById(R.id.edt_m11i03_id_num);
		// ID entry is cut to 10 characters and upper-cased as typed.
		idNumberEdit.setFilters(new InputFilter[]
		{ new InputFilter.LengthFilter(10), new InputFilter.AllCaps() });

		accountEdit = (EditText) findViewById(R.id.edt_m11i03_account);

		bankText = (TextView) findViewById(R.id.txt_m11i03_Bank);
		certText = (SingleLineTextView) findViewById(R.id.txt_m11i03_cert);

		titleText = (TextView) findViewById(R.id.txtFloorInfoTitle);

		photoView = (ImageView) findViewById(R.id.imageFamily);
		photoView.setImageResource(R.drawable.payment_user);

		bankRow = (LinearLayout) findViewById(R.id.ll_SetBank);
		bankRow.setOnClickListener(this);

		certRow = (LinearLayout) findViewById(R.id.ll_cert);
		certRow.setOnClickListener(this);

		photoRow = (RelativeLayout) findViewById(R.id.relativeLayout2);
		photoRow.setOnClickListener(this);

		// A present "IDNumber" extra means edit mode; if the map has no entry for it, the method
		// returns and leaves an empty form under the edit title.
		if (familyIdNumber != null)
		{
			titleText.setText(R.string.PaymentFamilyEdit);
			FamilyMember member = new FamilyMember();
			member = (FamilyMember) familyMap.get(familyIdNumber);
			if (member == null) return;
			nameEdit.setText(member.name);
			idNumberEdit.setTransformationMethod(new RegUtils.MaskingTransformation(2));
			idNumberEdit.setText(member.idNumber);

			// 無斜線的生日 (yyyyMMdd) 轉成 yyyy/MM/dd 顯示
			if (member.birthday.indexOf("/") == -1)
			{
				birthdayButton.setText(member.birthday.substring(0, 4) + "/" + member.birthday.substring(4, 6) + "/" + member.birthday.substring(6, member.birthday.length()));
				// Only the unslashed form is copied to birthday; a slashed stored value leaves
				// birthday as "" while the button still shows the date.
				birthday = member.birthday;
			}
			else
			{
				birthdayButton.setText(member.birthday);
			}

			account = member.bankAccount;
			authCode = member.authCode;
			authResult = member.authResult;

			// The stored photo is a Base64 PNG produced by encodeBitmap, decoded back into a
			// Bitmap for display.
			byte[] decodedString = Base64.decode(member.photo.getBytes(), Base64.DEFAULT);
			Bitmap photo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			photoView.setImageBitmap(photo);

			// Empty bank fields are not copied, so bankNo and bankName stay null and the bank
			// label stays unchanged.
			if (!"".equals(member.bankNo)) bankNo = member.bankNo;
			if (!"".equals(member.bankName)) bankName = member.bankName;

			if (account.length() > 0) accountEdit.setText(account);
			if (bankNo != null && bankName != null && bankNo.length() > 0 && bankName.length() > 0) bankText.setText(bankName);

			if (authResult != null && authCode != null && authResult.equalsIgnoreCase("Y") && authCode.length() > 0)
			{
				certText.setTextColor(getResources().getColor(R.color.telTextColor));
				certText.setText(getString(R.string.PaymentAuthSuccess));
			}

		}

	}

	// 縮放至指定寬度 (101 表示不縮放), 以 PNG 壓縮後轉成 Base64 字串
	private String encodeBitmap(Bitmap b, int desireWidth)
	{
		// Scale is target width over source width, used for both axes to keep the aspect ratio: a
		// 480x640 camera bitmap with desireWidth 120 gets scale 0.25 and becomes 120x160.
		float scale = 1.0f;

		if (desireWidth != 101)
		{
			scale = (float) desireWidth / (float) b.getWidth();
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] byteArrayImage = baos.toByteArray();
		return Base64.encodeToString(byteArrayImage, Base64.NO_WRAP);
	}

	/**
	 * Offers take picture, choose photo, delete photo and cancel; cancel (index 3) matches no case
	 * and just closes the dialog.
	 */
	private void showPhotoOptions()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.PaymentEditMethod);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

		adapter.add(getString(R.string.PaymentTakePic));
		adapter.add(getString(R.string.PaymentPhoto));
		adapter.add(getString(R.string.PaymentDeletePhoto));
		adapter.add(getString(R.string.cancel));

		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0:
					// The camera needs a permission first; onPermissionGranted starts takePhoto
					// when request 888 is granted.
					permissionHelper.requestCamera(888);
					break;
				case 1:
					pickImage();
					break;
				case 2:
					// Deleting only resets the view to the default picture; the map changes only
					// when the member is saved.
					photoView.setImageResource(R.drawable.payment_user);
					break;
				}

			}
		});

		builder.show();
	}

	/**
	 * Passes the typed name, ID and displayed yyyy/MM/dd birthday to the certification screen; its
	 * answer is handled under request 300.
	 */
	private void startCertify()
	{
		if (!RegUtils.isNetworkAvailable(getApplicationContext()))
		{
			messageDialog.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err01", ""));
			return;
		}

		if (validateInput() == false) return;

		Bundle nextBundle = new Bundle();
		nextBundle.putString("hospital", this.hospitalId);
		nextBundle.putString("Name", nameEdit.getText().toString().trim());
		nextBundle.putString("IDNumber", idNumberEdit.getText().toString().trim());
		nextBundle.putString("Birthday", birthdayButton.getText().toString().trim());

		Intent intent = new Intent();
		intent.setClass(M11_I03_Family_Add.this, M11_I07_Certify.class);
		intent.putExtras(nextBundle);
		M11_I03_Family_Add.this.startActivityForResult(intent, 300);
	}

	private void openBankSelect()
	{
		if (!RegUtils.isNetworkAvailable(getApplicationContext()))
		{
			messageDialog.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err01", ""));

			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		// bankNo may still be null here when no bank has been chosen yet.
		bundle.putString("strBankNo", bankNo);

		Intent intent = new Intent(M11_I03_Family_Add.this, M11_I05_Bank.class);
		intent.putExtras(bundle);
		M11_I03_Family_Add.this.startActivityForResult(intent, 100);
	}

	private void showBirthdayPicker()
	{

		RegUtils.PickerDialogs.showDatePicker(this, birthday, new simonvt.net.holopicker.OnPickListener()
		{
			@Override
			public void onPick(int yr, int mt, String dr)
			{
				if (dr != null && !dr.equals(""))
				{
					// store to yyyyMMdd
					birthday = RegUtils.reformatDateWithWeekday(M11_I03_Family_Add.this, dr, "yyyy/MM/dd", "yyyyMMdd", 99);
					birthdayButton.setText(dr);
				}
			}

		});

	}

	private void saveFamilyMember()
	{
		if (validateInput() == false) return;

		boolean newFlag = true;
		FamilyMember member = new FamilyMember();
		String oldDate = "";

		// This must be decided before the remove below, so an edit keeps its original creation
		// time in sortKey.
		if (null == familyMap.get(familyIdNumber))
		{
			newFlag = true;
		}
		else
		{
			newFlag = false;
			member = (FamilyMember) familyMap.get(familyIdNumber);
			oldDate = member.sortKey;
		}

		// Removing the old key first means an edit that changes the ID number moves the entry to
		// its new key instead of leaving a copy under the old one.
		familyMap.remove(familyIdNumber);
		member = new FamilyMember();
		member.name = nameEdit.getText().toString().trim();
		member.idNumber = idNumberEdit.getText().toString().trim();
		// The birthday is taken from the button text with slashes stripped, so it is stored as
		// yyyyMMdd however it was entered.
		member.birthday = birthdayButton.getText().toString().replace("/", "").trim();

		// Without a chosen bank, bankNo and bankName are left at FamilyMember's defaults.
		if (bankNo != null && bankNo.length() > 0)
		{
			member.bankNo = bankNo;
			member.bankName = bankName;
		}
		member.bankAccount = accountEdit.getText().toString();
		member.authCode = authCode;
		member.authResult = authResult;

		// Width 101 keeps the displayed bitmap at its current size, so a camera or gallery photo
		// already scaled to 120 wide is stored at that width.
		member.photo = encodeBitmap(((BitmapDrawable) photoView.getDrawable()).getBitmap(), 101);

		String now = RegUtils.currentTimestamp();

		if (newFlag)
		{
			member.sortKey = now;
		}
		else
		{
			member.sortKey = oldDate;
		}
		// updateTime is always stamped with the save time, while sortKey keeps the first save time.
		member.updateTime = now;

		if (familyMap == null) familyMap = new HashMap<String, FamilyMember>();
		familyMap.put(member.idNumber, member);

		// commit writes synchronously, so the map is stored before the activity finishes.
		SharedPreferences.Editor editor = getSharedPreferences("myFamilyFile", 0).edit();
		try
		{
			editor.putString("myFamily", HexSerializer.serialize(familyMap));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		editor.commit();

		Bundle nextBundle = new Bundle();
		nextBundle.putString("hospital", this.hospitalId);
		nextBundle.putString("fun", funMode);

		// The caller gets RESULT_OK with the hospital and mode extras; the member data itself
		// reaches it only through the saved preference.
		Intent intent = new Intent(this, M11_I03_Family_Add.this.getClass());
		intent.putExtras(nextBundle);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	public void pickImage()
	{
		Intent intent = new Intent();
		// 開啟Pictures畫面Type設定為image
		intent.setType("image/*");
		// 使用Intent.ACTION_GET_CONTENT這個Action
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// 取得相片後返回本畫面
		startActivityForResult(intent, 999);
	}

	@Override
	public void onPermissionGranted(int requestCode)
	{
		switch (requestCode)
		{
		case 888:
			takePhoto();
			break;
		case 999:
			pickImage();
			break;
			default:
				break;
		}
	}

	public void takePhoto()
	{
		// Capture Intent
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 取得相片後返回本畫面
		startActivityForResult(intent, 888);
	}

	/**
	 * Changing the ID of an already certified member needs a choice: save it as uncertified, or
	 * certify again. In both cases the old key is first removed from the in-memory map, which is
	 * stored only when a save follows.
	 */
	public void confirmSave()
	{
		if (null != familyIdNumber && authResult.equalsIgnoreCase("Y") && !familyIdNumber.equalsIgnoreCase(idNumberEdit.getText().toString().trim()))
		{
			messageDialog.showCustomDialog(getString(R.string.PaymentReVerify), getString(R.string.PaymentSure), getString(R.string.PaymentCertify), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					familyMap.remove(familyIdNumber);
					authResult = "N";
					saveFamilyMember();
				}
			}, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					familyMap.remove(familyIdNumber);
					startCertify();
				}
			});
		}
		else
		{
			saveFamilyMember();
		}
	}

	/**
	 * Checks name, ID number and birthday text in that order and reports only the first empty one.
	 */
	public boolean validateInput()
	{
		int msg = -1;
		if (nameEdit.getText().toString().trim().length() == 0)
		{
			msg = R.string.PaymentPleaseInputName;
			messageDialog.showText(RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", getString(msg)));
			return false;
		}
		else if (idNumberEdit.getText().toString().trim().length() == 0)
		{
			msg = R.string.PaymentPleaseInputIDNumbers;
			messageDialog.showText(RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", getString(msg)));
			return false;
		}
		else if (birthdayButton.getText().toString().trim().length() == 0)
		{
			msg = R.string.PaymentPleaseInputBirthday;
			messageDialog.showText(RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", getString(msg)));
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 100 && resultCode == Activity.RESULT_OK)
		{
			Bundle bundle = intent.getExtras();
			String strBankNo = bundle.getString("BankNo");
			String strBankName = bundle.getString("BankName");

			if (strBankNo.length() > 0)
			{
				bankText.setTextColor(getResources().getColor(R.color.colorListItem01));

				bankNo = strBankNo;
				bankName = strBankName;
				bankText.setText(strBankName);
			}
		}

		// Only a "Y" result with a non-empty code is taken; the old key is dropped and
		// familyIdNumber becomes the typed ID, so the next save looks up and replaces the entry
		// under that ID.
		if (requestCode == 300 && resultCode == Activity.RESULT_OK)
		{
			Bundle bundle = intent.getExtras();
			String result = bundle.getString("AuthResult").trim();
			String authcode = bundle.getString("AuthCode");

			if (result.equalsIgnoreCase("Y") && authcode.length() > 0)
			{
				certText.setTextColor(getResources().getColor(R.color.colorListItem01));
				certText.setText(getString(R.string.PaymentAuthSuccess));
				authCode = bundle.getString("AuthCode");
				authResult = bundle.getString("AuthResult");
				familyMap.remove(familyIdNumber);
				familyIdNumber = idNumberEdit.getText().toString();
			}
		}

		// Photo results arrive as a 120-wide PNG round trip, so the view shows exactly the bitmap
		// that encodeBitmap yields.
		if ((requestCode == 888 || requestCode == 999) && intent != null)
		{
			Log.d("onActivityResult", "拍照/選照片完成");
			if (resultCode == Activity.RESULT_OK)
			{
				if (requestCode == 888)
				{
					Bundle extras = intent.getExtras();
					Bitmap btm;
					// The camera returns its thumbnail bitmap in the "data" extra.
					btm = (Bitmap) extras.get("data");

					String base64 = encodeBitmap(btm, 120);
					byte[] decodedString = Base64.decode(base64.getBytes(), Base64.DEFAULT);
					Bitmap photo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					photoView.setImageBitmap(photo);
				}
				else if (requestCode == 999)
				{
					Uri uri = intent.getData();
					ContentResolver cr = this.getContentResolver();
					try
					{
						Bitmap btm = BitmapFactory.decodeStream(cr.openInputStream(uri));
						String base64 = encodeBitmap(btm, 120);
						byte[] decodedString = Base64.decode(base64.getBytes(), Base64.DEFAULT);
						Bitmap photo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
						photoView.setImageBitmap(photo);
					}
					catch (FileNotFoundException e)
					{
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_m11i03_Back:
			finish();
			break;
		case R.id.btn_m11i03_Birthday:
			showBirthdayPicker();
			break;
		case R.id.btn_m11i03_Save:
			this.confirmSave();
			break;
		case R.id.ll_SetBank:
			this.openBankSelect();
			break;
		case R.id.ll_cert:
			// A member already certified with a non-empty code gets a notice instead of a new
			// certification.
			if (authResult != null && authCode != null)
			{
				if (authResult.equalsIgnoreCase("Y") && authCode.length() > 0)
				{
					messageDialog.showText(RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentAuthCompleted)));
					return;
				}
			}
			this.startCertify();
			break;
		case R.id.relativeLayout2:
			this.showPhotoOptions();
			break;
		}
	}

}
