/*
 * Shows the family members saved in the "myFamilyFile" preferences and, depending on the "fun"
 * extra, opens the fee list, the payment query or the edit screen for a tapped member, or returns
 * that member to the caller. loadFamilyList reads familyMap from storage and installs a new
 * FamilyListAdapter. Each getView call rebuilds and sorts members from that map, and the click
 * handlers index members by row position, so they depend on rows having been drawn. Deletes and
 * auth updates write the whole map back under "myFamily". Results from the add, edit and query
 * screens reload the list or update a member.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;
import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;
import tw.org.fennefen.phonereg.paymentActive.data.RequestRecord;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

/**
 * 常用就醫人 選單
 */
public class M11_I02_My_Family_List extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Registered in onCreate and unregistered in onDestroy, so its receiver lives exactly as long
	 * as this activity.
	 */
	FinishReceiverHelper session;

	private DialogHelper messageDialog;
	private ListView familyList;
	/**
	 * Snapshot of familyMap's values sorted by sortKey; a row position is an index into this list,
	 * not into the map.
	 */
	private List<FamilyMember> members;// 成員名單
	/**
	 * Maps each idNumber to its FamilyMember; it is the only copy that gets saved, so every change
	 * must go through it before serializing.
	 */
	private HashMap familyMap; //成員資料

	private String hospitalId; // 院別 ID
	private String hospitalName; // 院區名稱
	private String funType; // 功能別
	private Boolean certified;

	private RequestRecord payResults[];
	private Button backButton;
	/**
	 * "Y" shows each row's delete button and "N" shows its arrow button; toggleEditMode flips it
	 * and rebuilds the adapter.
	 */
	private String editMode = "N"; //編輯模式

	private TextView infoText;

	private Button addButton;
	private Button editButton;
	private Button familyButton;
	private Button selectDeptButton;
	private RelativeLayout bottomLayout;

	private TextView floorInfoTitle;

	private Boolean enabledFlag = true;
	private Boolean pendingFlag = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK, such as a cancelled child screen, leaves the list
		// untouched.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			// Request code 111 matches the one openAddFamily passes to startActivityForResult.
			case 111:
				messageDialog.showText(getString(R.string.PaymentFamilyAddSuccess));

				loadFamilyList();
				break;
			// Request code 112 matches openEditMember.
			case 112:
				messageDialog.showText(getString(R.string.PaymentFamilyEditSuccess));

				loadFamilyList();
				break;
			case 312: // 就醫紀錄查詢回來
				// The query screen must return "AuthResult" and "AuthCode"; AuthResult is trimmed,
				// so " y " counts as success.
				Bundle showData = data.getExtras();
				// 回傳訊息成功的話更新名單
				if (showData.getString("AuthResult").trim()
						.equalsIgnoreCase("Y")
						&& showData.getString("AuthCode").length() > 0) {
					// Only an existing ID is updated; an IDNumber not in familyMap is ignored by
					// updateMember.
					updateMember(showData.getString("AuthCode"),
							showData.getString("AuthResult"),
							showData.getString("IDNumber")); // 更新成員資料

					Bundle familyUpdatedData = new Bundle();
					familyUpdatedData.putString("hospital", hospitalId);
					familyUpdatedData.putString("hospitalName", hospitalName);
					familyUpdatedData.putString("fun", "query");

					// Starts a fresh copy of this screen in "query" mode rather than refreshing
					// this one; "cer" is not passed, so the new copy reads certified as false.
					Intent updated_intent = new Intent(this,
							M11_I02_My_Family_List.class);
					updated_intent.putExtras(familyUpdatedData);
					startActivity(updated_intent);
				}
				break;
			}
		}
	}

	// 更新成員資料
	private void updateMember(String authCode, String authResult, String IDNumber) {
		FamilyMember editMember = new FamilyMember();

		// The lookup doubles as the guard: nothing is written to storage unless the member already
		// exists.
		if (familyMap.get(IDNumber) != null) {
			editMember = (FamilyMember) familyMap.get(IDNumber);
			editMember.authCode = authCode;
			editMember.authResult = authResult;

			familyMap.put(editMember.idNumber, editMember);

			// Mode 0 is Context.MODE_PRIVATE; the file and key must match those in loadFamilyList
			// and deleteMember.
			SharedPreferences sp = this.getSharedPreferences("myFamilyFile", 0);
			SharedPreferences.Editor editor = sp.edit();

			// If serialization throws, commit still runs but with no new value, so the stored list
			// stays as it was while familyMap in memory holds the change.
			try {

				editor.putString("myFamily", HexSerializer.serialize(familyMap));

			} catch (Exception e) {
				e.printStackTrace();
			}

			editor.commit();

		}
	}

	// 開啟加入家人功能頁面
	private void openAddFamily() {
		// Adding a member requires the network; without it, error "Err01" is shown and no screen
		// opens.
		if (!PaymentUtils.isNetworkAvailable(this.getApplicationContext())) {

			messageDialog
					.showText(RegUtils.translateErrorMessage(this.getApplicationContext(), "Err01", ""));
			return;
		}

		Bundle addData = new Bundle();
		addData.putString("hospital", hospitalId);
		addData.putString("hospitalName", hospitalName);
		addData.putString("fun", funType);

		Intent familyAdd_intent = new Intent(
				M11_I02_My_Family_List.this,
				M11_I03_Family_Add.class);

		familyAdd_intent.putExtras(addData);

		startActivityForResult(familyAdd_intent, 111);
	}

	// 開啟查詢就醫紀錄功能
	private void openPaymentQuery(int memberId) {
		Bundle queryData = new Bundle();
		queryData.putString("hospitalID", hospitalId); // 院區回傳
		queryData.putString("hospitalName", hospitalName); // 院區名稱回傳
		queryData.putString("IDNumber", members.get(memberId).idNumber); // 身份證字號回傳
		queryData.putString("Birthday", members.get(memberId).birthday); // 生日回傳
		queryData.putString("Name", members.get(memberId).name); // 姓名回傳
		queryData.putString("payFlag", "N");

		String msg = getString(R.string.PaymentQueryExplain);

		// 代號3用來改變查詢頁面提示訊息
		if (payResults != null) {
			if (payResults[0].token.equalsIgnoreCase("Y")) {

				try {
					// Every entry with requestId "3" overwrites msg, so the last one wins; with
					// ids 1, 3, 3 the third entry's phone text is used.
					for (int i = 0; i < payResults.length; i++) {
						if (payResults[i].requestId.equalsIgnoreCase("3")) {
							msg = payResults[i].phone;
						}
					}
				} catch (Exception e) {

				}

			}
		}

		queryData.putString("payMsg", msg);

		Intent main_intent = new Intent(M11_I02_My_Family_List.this,
				M10_I06_Query.class);

		main_intent.putExtras(queryData);

		M11_I02_My_Family_List.this.startActivity(main_intent);
	}

	// 載入家人清單
	private void loadFamilyList() {
		SharedPreferences sp = this.getSharedPreferences("myFamilyFile", 0);

		try {
			// The default is a serialized empty map, so a first run yields an empty familyMap; if
			// deserializing fails, familyMap keeps its previous value.
			familyMap = (HashMap) HexSerializer.deserialize(sp.getString(
					"myFamily", HexSerializer.serialize(new HashMap())));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// 自訂 Adapter 類別 , 顯示自訂的列 , 含 FamilyListAdapter(context)
		FamilyListAdapter adapter = new FamilyListAdapter(this);

		// 物件設定的 Adapter
		familyList.setAdapter(adapter); // 設定 Adapter

	}

	// 開啟子帳號帳單功能
	private void openFeeList(int memberId) {

		Bundle listData = new Bundle();

		listData.putString("hospitalID", hospitalId); // 院區回傳
		listData.putString("hospitalName", hospitalName); // 院區名稱回傳
		listData.putString("IDNumber", members.get(memberId).idNumber); // 身份證字號回傳
		listData.putString("Birthday", members.get(memberId).birthday); // 生日回傳
		listData.putString("BankNo", members.get(memberId).bankNo); // 銀行代號
		listData.putString("BankAccount", members.get(memberId).bankAccount); // 帳號
		listData.putString("BankName", members.get(memberId).bankName); // 銀行名稱
		listData.putString("type", "family"); // 帳單狀態

		Intent main_intent = new Intent(M11_I02_My_Family_List.this,
				M10_I03_Fee_List.class);

		main_intent.putExtras(listData);

		M11_I02_My_Family_List.this.startActivity(main_intent);
	}

	

	

	// 切換編輯模式
	private void toggleEditMode() {
		// Any value other than "N" (ignoring case) becomes "N".
		editMode = (editMode.equalsIgnoreCase("N") ? "Y" : "N");

		FamilyListAdapter adapter = new FamilyListAdapter(this);

		familyList.setAdapter(adapter); // 設定 Adapter
	}

	// 選取回傳
	private void returnSelected(int memberId) {
		// The result intent carries only IDNumber and Birthday, for the screen that started this
		// one for a result.
		Intent it = new Intent(this, this.getClass());
		Bundle bundle = new Bundle();

		bundle.putString("IDNumber", members.get(memberId).idNumber); // 選取回傳
		bundle.putString("Birthday", members.get(memberId).birthday); // 選取回傳

		it.putExtras(bundle);

		setResult(RESULT_OK, it);
		finish();
	}

	// 選取另一個院區
	private void selectDept() {

	}

	// 確定刪除的提示
	private void confirmDelete(final int memberId) {
		// Only the confirm button gets a listener; passing null for the other leaves deletion
		// undone when the user declines.
		messageDialog.showMessageWithButtons(R.string.PaymentRealyWantDelete,
				new View.OnClickListener() {
					public void onClick(View v) {
						deleteMember(memberId);
					}
				}, null);
	}

	// 刪除動作
	private void deleteMember(int memberId) {

		// The ID is taken from the sorted members list, so the row the user tapped is the one
		// removed from the map.
		familyMap.remove(members.get(memberId).idNumber);

		SharedPreferences sp = this.getSharedPreferences("myFamilyFile", 0);
		SharedPreferences.Editor editor = sp.edit();

		try {

			// The whole map is rewritten under "myFamily", replacing the previous list in one
			// commit.
			editor.putString("myFamily", HexSerializer.serialize(familyMap));

		} catch (Exception e) {
			e.printStackTrace();
		}

		editor.commit();

		// 此二步驟為清單更新的重要關鍵
		FamilyListAdapter adapter = new FamilyListAdapter(this);
		familyList.setAdapter(adapter); // 設定 Adapter

	}

	public void sortMembers() {
		// Sorts members in place in ascending String order of sortKey.
		Collections.sort(members, new Comparator() {
			public int compare(Object o1, Object o2) {
				return compareByKey((FamilyMember) o1, (FamilyMember) o2);
			}

			private int compareByKey(FamilyMember t1, FamilyMember t2) {
				String str1 = t1.sortKey;
				String str2 = t2.sortKey;
				// If either key is null the pair compares as equal, so null keys never cause an
				// exception.
				if (str1 != null && str2 != null) {
					return str1.compareTo(str2);
				}
				return 0;
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		session.unregisterFinishReceiver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain every view id looked up below, or the matching findViewById
		// returns null.
		setContentView(R.layout.m10_i10_family_pay);

		// 錯誤訊息顯示工具
		messageDialog = new DialogHelper(this);

		// 取得前頁資訊
		Intent familyInfo = this.getIntent();

		Bundle bundle = familyInfo.getExtras();

		// 功能選單.
		backButton = (Button) findViewById(R.id.btn_m10i10_back);
		backButton.setOnClickListener(this);

		addButton = (Button) findViewById(R.id.btn_m10i10_add);
		addButton.setOnClickListener(this);

		editButton = (Button) findViewById(R.id.btn_m10i10_edit);
		editButton.setOnClickListener(this);

		familyButton = (Button) findViewById(R.id.btn_m10i10_family);
		familyButton.setOnClickListener(this);

		selectDeptButton = (Button) findViewById(R.id.btn_m10i10_user_select_dept);
		selectDeptButton.setOnClickListener(this);

		bottomLayout = (RelativeLayout) findViewById(R.id.r_m10i10_user_buttom);

		// 說明文字
		infoText = (TextView) findViewById(R.id.txt_m10i10_textView1);

		// 副標題
		floorInfoTitle = (TextView) findViewById(R.id.txtFloorInfoTitle);

		// 取得院別名稱 , 院區 ID
		hospitalId = bundle.getString("hospital");
		hospitalName = bundle.getString("hospitalName");
		funType = bundle.getString("fun");
		// getBoolean returns false when "cer" is absent.
		certified = bundle.getBoolean("cer");

		// 顯示相關資訊 , 依功能別調整畫面
		if (funType.equalsIgnoreCase("familyAccount")
				|| funType.equalsIgnoreCase("reg")
				|| funType.equalsIgnoreCase("query")) {
			editButton.setVisibility(View.GONE);// 子帳號帳單,查詢就醫,沒有編輯按鈕
		} else if (funType.equalsIgnoreCase("progress")) {
			editButton.setVisibility(View.GONE);

			floorInfoTitle.setText(R.string.PaymentQryCallingStatus);
			bottomLayout.setVisibility(View.VISIBLE);

		} else {
			// Any other mode, such as "edit", hides the explanation text instead.
			infoText.setVisibility(View.GONE);
		}

		// 設定中央滾軸ListView
		familyList = (ListView) findViewById(R.id.lst_m10i10_familylist);

		// ListViewOnItemClick
		familyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Each mode sends the tapped position to a different action; "progress" and
				// unknown modes ignore taps.
				if (funType.equalsIgnoreCase("familyAccount")) {

					openFeeList(position);

				} else if (funType.equalsIgnoreCase("query")) {

					// A failure while building the query request is shown as a toast with the
					// exception text.
					try {

						openPaymentQuery(position);

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(M11_I02_My_Family_List.this, e.toString(),
								Toast.LENGTH_SHORT).show();
					}
				} else if (funType.equalsIgnoreCase("edit")) {

					openEditMember(position);

				} else if (funType.equalsIgnoreCase("reg")) {

					returnSelected(position);

				}
			}

		});

		// 監聽是否在啟始頁面
		session = new FinishReceiverHelper(this, this);
		// Lets another screen's FINISH_ACTION broadcast close this one.
		session.registerFinishReceiver(FinishReceiverHelper.FINISH_ACTION);

		// 載入家人清單
		loadFamilyList();
	}

	// 開啟修改資料
	protected void openEditMember(int memberId) {
		Bundle editData = new Bundle();
		editData.putString("hospital", hospitalId);
		editData.putString("hospitalName", hospitalName);
		editData.putString("IDNumber", members.get(memberId).idNumber);

		Intent familyAdd_intent = new Intent(M11_I02_My_Family_List.this,
				M11_I03_Family_Add.class);

		familyAdd_intent.putExtras(editData);

		// Reuses the add screen; the IDNumber extra selects the member to edit, and code 112 picks
		// the edit success message.
		startActivityForResult(familyAdd_intent, 112);
	}

	/**
	 * Takes its row count from familyMap and its row contents from members, which it rebuilds on
	 * every getView.
	 */
	private class FamilyListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Bitmap defaultPhoto;

		public FamilyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			defaultPhoto = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.payment_img_p9_pic);

		}

		@Override
		public int getCount() {
			int size = 0;

			// A null map, for example after a failed first load, shows an empty list instead of
			// throwing.
			if (familyMap == null) {

			} else {

				size = familyMap.size();
			}
			return size;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ListItemHolder holder = null;

			// Inflates a row only when there is no recycled view, caching its child views in the
			// tag so later calls skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.m10_i10_family_pay_list,
						null);

				holder = new ListItemHolder();
				holder.photo = (ImageView) convertView
						.findViewById(R.id.imageFamily);
				
				holder.checkImage = (ImageView) convertView
						.findViewById(R.id.imageFamilyCheck);
				holder.nameText = (SingleLineTextView) convertView
						.findViewById(R.id.textView1);
				holder.deleteButton = (Button) convertView
						.findViewById(R.id.btn_m11i10_delete);
				holder.arrowButton = (Button) convertView
						.findViewById(R.id.btn_m11i10_Arrow1);

				convertView.setTag(holder);
			} else {
				holder = (ListItemHolder) convertView.getTag();

			}

			// Rebuilding and sorting here keeps position aligned with the order the click handlers
			// see in members.
			members = new ArrayList(familyMap.values());
			sortMembers();

			// 顯示成員名單
			byte[] decodedString = Base64.decode(members.get(position).photo
					.getBytes(), Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
					decodedString.length);

			holder.photo.setImageBitmap(decodedByte);

			Button btnModel;

			// 設定模式為刪除或選取
			if (editMode.equalsIgnoreCase("Y")) {
				btnModel = holder.deleteButton;
			} else {
				btnModel = holder.arrowButton;
			}

			btnModel.setVisibility(View.VISIBLE);

			// 姓名
			String strText = members.get(position).name;

			// 驗證狀態文字 , 增加顏色
			String strReport = "<font color='#bfbfbf'>("
					+ getString(R.string.PaymentVerified) + ")</font>";
			String strNotReport = "<font color='#bfbfbf'>("
					+ getString(R.string.PaymentUnverified) + ")</font>";
			
			// A verified member ("Y") gets the check_r image and anyone else the plain check; the
			// name text is the same in both cases.
			if (members.get(position).authResult.equalsIgnoreCase("Y")) {
				holder.nameText.setText(Html.fromHtml(strText),
						TextView.BufferType.SPANNABLE);
				holder.checkImage.setImageResource(R.drawable.payment_btn_p7_check_r);

			} else {
				holder.nameText.setText(Html.fromHtml(strText),
						TextView.BufferType.SPANNABLE);
				holder.checkImage.setImageResource(R.drawable.payment_btn_p7_check);
			}

			holder.deleteButton.setText(R.string.PaymentDelete);// "刪除" 刪除鍵

			// 刪除鍵監聽事件
			holder.deleteButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					confirmDelete(position);
				}
			});

			return convertView;
		}
	}

	// 定義一個控制項總成的暫存器
	public final class ListItemHolder {
		ImageView photo;
		ImageView checkImage;
		SingleLineTextView nameText;
		Button deleteButton;
		Button arrowButton;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_m10i10_back:
			// Broadcasts FINISH_ACTION before finishing, so other screens listening for it close
			// as well.
			sendBroadcast(new Intent(FinishReceiverHelper.FINISH_ACTION));
			finish();
			break;
		case R.id.btn_m10i10_add:
			openAddFamily(); // 開啟加入家人頁面
			break;
		case R.id.btn_m10i10_edit:
			toggleEditMode();
			// 切換編輯模式

			break;
		case R.id.btn_m10i10_user_select_dept:
			selectDept();
			break;
		
		}

	}

	/**
	 * Back only sends the finish broadcast and does not close this screen directly; other keys
	 * are passed on.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			sendBroadcast(new Intent(FinishReceiverHelper.FINISH_ACTION));
			return true;
		}

		return super.dispatchKeyEvent(event);
	}
}
