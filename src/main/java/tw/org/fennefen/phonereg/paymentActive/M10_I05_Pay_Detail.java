/*
 * Builds a read-only transaction confirmation screen from the extras of the Intent that started
 * it. onCreate reads every value from that Bundle and hides the transaction number and time rows
 * when either is empty. It hides the transaction-info and receipt rows when type is Q, and adds
 * one table row per fee item plus a total row to TableLayout1. onClick later reuses hospitalID and
 * hospitalName, so those fields must be filled by onCreate before any button is pressed.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import tw.org.fennefen.phonereg.R;

/**
 * An Activity that only displays data; apart from the button handlers, all work happens once in
 * onCreate.
 */
public class M10_I05_Pay_Detail
// ~ 交易資料確認
extends FragmentActivity
implements OnClickListener {

	// Fields
	private Button btn_back; // 返回
	private Button btn_finish; // 確認

	private TextView txt_Trans_info; //交買資訊
	/**
	 * Holds the raw "transInfo" extra shown in txt_Trans_info; it is not used after onCreate.
	 */
	private String txt_Trans_Message;
	private TextView txt_receiptNo1;//收據號碼
	
	/**
	 * tr1 and tr4 are hidden together when type is Q.
	 */
	private TableRow tr1,tr4;//交易資訊,收據號碼
	/**
	 * tr2 and tr3 are hidden together when the transaction number or time is empty.
	 */
	private TableRow tr2,tr3;//交易流水號,時間
	
	
	
	private TextView txt_trans_no1;// 交易流水號 value
	private TextView txt_trans_no;//交易流水號 表頭
	private TextView txt_trans_time1;//時間 value
	private TextView txt_trans_time;//時間 表頭
	

	// 個人基本資料
	private TextView txt_clinicNo1; // 病歷號碼
	private TextView txt_consting_date1; // 看診日期
	private TextView txt_div1;// 科別
	private TextView txt_consult_doctor1; // 看診醫生
	private TextView txt_id1; // 身分證
	private TextView txt_id_hidden1; // 身分證(隱藏)
	private TextView txt_name; // 姓名 
	private TextView txt_chart_no1; // 批價號碼

	private TextView txt_birthday1; // 生日
	private TextView txt_gender1; // 性別
	private TextView txt_patient_type1;// 身分別
	private TextView txt_clinic_type1; // 門診類別
	private TextView txt_receipt_no1;//收據號碼 表頭
	
	
	// 其他相關資料
	private String hospitalID;
	private String hospitalName;
	private String opdTime;
	private String clinicNo;
	private String tradeDate;
	private String deptName;
	private String docName;
	private String patientID;
	private String patientIDHide;
	private String patchNo;
	private String name;
	private String birthday;
	private String gender;
	private String payType;
	private String patientClass;
	private String patchNumber;
	private String transNo;//交易編號
	private String transDate;//交易日期
	private String receiptNo; //收據編號
	private String amtReg; // 掛號費
	private String amtPart;// 部分負擔
	private String amtDrug;// 藥品部分負擔
	private String amtTotal;// 總金額
	private String type; // 較件種類
	
	/**
	 * Number of fee items, read from the "a_count" extra; it sizes both the fee array and the
	 * generated rows.
	 */
	private int payLen;// 繳費項目長度

	/**
	 * Listener shared by the buttons registered in onCreate; it branches on the clicked view's id.
	 */
	@Override
	public void onClick(View v) {
		Bundle b = null;
		Intent i = null;

		// Each branch builds a fresh Bundle, because the screens it opens expect different key
		// names.
		switch (v.getId()) {
		case R.id.btn_m10i05_back:// 按下重新開始
			b = new Bundle();
			b.putString("HOSP_ID", hospitalID);
			b.putString("HOSP_NAME", hospitalName);
			// The restart target receives the hospital under the keys HOSP_ID and HOSP_NAME, not
			// the hospitalID key used elsewhere.
			i = new Intent(this, M10_I02_ID_Enter.class);
			i.putExtras(b);
			startActivity(i);
			break;
		case R.id.btn_sure:// 現金繳費
			b = new Bundle();
			b.putString("hospitalID", hospitalID);
			b.putString("type", "SF");
			i =new Intent(this,M10_I03_Fee_List.class);
			i.putExtras(b);
			startActivity(i);
			break;
		case R.id.btn_m10i05_finish:// 按下確認
			 // Closes this screen without starting another, so the user returns to whatever
			 // Activity is below it on the back stack.
			 finish();
			
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m10_i05_pay_detail); // 連結檔案

		btn_back = (Button) findViewById(R.id.btn_m10i05_back); // 取得上一頁按鈕
		btn_back.setOnClickListener(this); // 設定監聽器
		btn_finish = (Button) findViewById(R.id.btn_m10i05_finish);// 取得確認按鈕
		btn_finish.setOnClickListener(this);// 設定監聽器

		// getExtras can return null when the Intent has no extras; the next line would then throw,
		// so callers must always attach a Bundle.
		Bundle b = this.getIntent().getExtras(); // 取得Bunlde
		// type must be present: the equalsIgnoreCase calls below are made on it directly and throw
		// on null.
		type=b.getString("type");

		txt_Trans_info = (TextView) findViewById(R.id.txt_m10i05_trans_message1); 
		txt_Trans_Message=b.getString("transInfo");
		txt_Trans_info.setText(txt_Trans_Message); //顯示交易資訊

		txt_receiptNo1 = (TextView) findViewById(R.id.txt_m10i05_receiptNo1); // 取得 收據號碼 value
		receiptNo=b.getString("receiptNo"); //收據號碼
		txt_receiptNo1.setText(receiptNo);//顯示收據號碼
		
		tr1=(TableRow) findViewById(R.id.tableRow1); //交易資訊
		tr4=(TableRow) findViewById(R.id.tableRow4); //收據號
		tr2 = (TableRow) findViewById(R.id.tableRow2); //流水號
		tr3 = (TableRow) findViewById(R.id.tableRow3); //交易時間
		
		transNo = b.getString("transNo");// 取得交易流水號
		txt_trans_no1 = (TextView) findViewById(R.id.txt_m10i05_trans_no1); // 取得
																			// 交易流水號
																			// value
		txt_trans_no= (TextView) findViewById(R.id.txt_m10i05_trans_no);//取得交易欄
		
		transDate = b.getString("transTime");// 取得交易時間
		txt_trans_time1 = (TextView) findViewById(R.id.txt_m10i05_trans_time1);// 取得
																				// 時間
																				// value
		txt_trans_time= (TextView) findViewById(R.id.txt_m10i05_trans_time);//取得時間欄
		
		// A missing extra gives null, and "".equals(null) is false, so null values still take the
		// display branch; only a real empty string in either value hides both rows.
		if(!"".equals(transNo) && !"".equals(transDate)){
			txt_trans_no1.setText(transNo);
			txt_trans_time1.setText(transDate);//顯示交易流水號
		} else {
			tr2.setVisibility(View.GONE);
			tr3.setVisibility(View.GONE);
		}
		
		// Q hides the transaction-info and receipt rows and the back button, leaving the number
		// and time rows with their own background images.
		if(type.equalsIgnoreCase("Q"))// 檢查是否為現金繳費
		{
			tr1.setVisibility(View.GONE);
			tr4.setVisibility(View.GONE);
			if(Build.VERSION.SDK_INT >= 17){
				txt_trans_no.setBackgroundResource(R.drawable.payment_img_from5_up_01);
				txt_trans_no1.setBackgroundResource(R.drawable.payment_img_from5_up_02);
				txt_trans_time.setBackgroundResource(R.drawable.payment_img_from5_down_01);
				txt_trans_time1.setBackgroundResource(R.drawable.payment_img_from5_down_02);
			} else{
				txt_trans_no.setBackgroundResource(R.drawable.payment_img_from5_up_01);
				txt_trans_no1.setBackgroundResource(R.drawable.payment_img_from5_up_02);
				txt_trans_time.setBackgroundResource(R.drawable.payment_img_from5_down_01);
				txt_trans_time1.setBackgroundResource(R.drawable.payment_img_from5_down_02);
			}
			//上半部分設定
			tr3 = new TableRow(new ContextThemeWrapper(this,  
					R.style.PaymentDetailLeftStyle_Bottom));  
			
			// The Q case hides the back button here, and type B hides it below; any other type
			// keeps it.
			btn_back.setVisibility(View.GONE); // 隱藏【上一步】
		}
		
		if(type.equalsIgnoreCase("B"))// 檢查醫事類別,如果不是門急診就不需要【上一步】
			btn_back.setVisibility(View.GONE); // 隱藏【上一步】
		
		
		// These fields are filled only after the visibility checks, but before any click can
		// happen, so onClick always sees them.
		hospitalID = b.getString("hospitalID"); // 取得醫院代號
		hospitalName = b.getString("hospitalName"); // 取得醫院名稱
		opdTime = b.getString("opdTimeName"); // 取得看診時間
		clinicNo = b.getString("clinicNo"); // 取得病歷號碼
		tradeDate = b.getString("opdDate"); // 取得交易日期
		deptName = b.getString("deptName"); // 取得科別
		docName = b.getString("doctorName"); // 取得醫生姓名
		patientID = b.getString("idNum"); // 取得身份證
		patientIDHide = b.getString("idNum_hidden"); // 取得隱藏的身份證
		patchNo = b.getString("chartNo"); // 取得批價號碼
		
		name = b.getString("patientName"); // 取得姓名
		birthday = b.getString("birthday"); // 取得生日
		gender = b.getString("sex"); // 取得性別
		payType = b.getString("insuranceInfo"); // 取得身分別
		patientClass = b.getString("patientClass"); // 取得門診類別
		patchNumber = b.getString("billRecNo"); // 取得繳費單號
		amtReg = b.getString("regAmt"); // 取得掛號費
		amtPart = b.getString("helPartAmt"); // 取得部分負擔
		amtDrug = b.getString("drugPartAmt"); // 取得藥品費
		// getInt returns 0 when "a_count" is missing, which gives an empty fee table and only the
		// total row.
		payLen = b.getInt("a_count"); // 取得繳費項目長度
		// Each fee item has three text columns, read as plain strings.
		String[][] payListTemp = new String[payLen][3]; // 取得繳費項目費用清單
		
		String xx="";
		for (int i = 0; i < payLen; i++) {
			for (int j = 0; j < 3; j++) {
				// Keys are "account" plus the 1-based item number plus the 0-based column. For
				// example, i=0, j=2 gives "account12", and i=10, j=0 gives "account110".
				xx = "account" + String.valueOf(i + 1) + String.valueOf(j);
				payListTemp[i][j] = b.getString(xx);
			}
		}
		
		//繳費項目
		TableLayout tl = (TableLayout) findViewById(R.id.TableLayout1);// 取得版面
		TableRow[] tr_assistant = new TableRow[payLen];// 陣列宣告



		// Each row gets three equal-weight cells (3 each) holding columns 0, 1 and 2 of the item,
		// each with its own background image.
		for (int i = 0; i < payLen; i++) {

			tr_assistant[i] = new TableRow(this); // 新增一行
			LayoutParams tlp_tr = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tr_assistant[i].setLayoutParams(tlp_tr); // 設定一行佈局大小
			

			TextView tv_index = new TextView(this); // 新增一個Textview
			// Width 0 combined with a weight makes the TableRow share its width by weight instead
			// of by content.
			LayoutParams tlp_tv_index = new LayoutParams(0,LayoutParams.MATCH_PARENT);//margin 那邊的 0 要貼齊屏幕就改0
			tlp_tv_index.setMargins(0, 0, 0, 0);
			tlp_tv_index.weight=3;
			tv_index.setLayoutParams(tlp_tv_index);
			tv_index.setGravity(Gravity.CENTER);
			tv_index.setText(payListTemp[i][0]);// 填入index
			tv_index.setTextColor(Color.parseColor("#626262"));
			tv_index.setTextSize(TypedValue.COMPLEX_UNIT_SP,19) ;//文字大小
			if(Build.VERSION.SDK_INT >= 17){
				tv_index.setBackgroundResource(R.drawable.img_payment_detail_mid_01);
			}else{
				tv_index.setBackgroundResource(R.drawable.img_payment_detail_mid_01);
			}
			tr_assistant[i].addView(tv_index);// 在表格內填入textview

			TextView tv_SDATE = new TextView(this); // 新增一個Textview
			LayoutParams tlp_tv_SDATE = new LayoutParams(0,LayoutParams.MATCH_PARENT);//margin 那邊的 0 要貼齊屏幕就改0
			tlp_tv_SDATE.weight=3;
			tv_SDATE.setLayoutParams(tlp_tv_SDATE);
			tv_SDATE.setGravity(Gravity.CENTER);
			tv_SDATE.setText(payListTemp[i][1]);// 填入SDATE
			tv_SDATE.setTextColor(Color.parseColor("#3682A5"));
			tv_SDATE.setTextSize(TypedValue.COMPLEX_UNIT_SP,19) ;//文字大小
			tv_SDATE.setBackgroundResource(R.drawable.img_payment_detail_mid_02);
			tr_assistant[i].addView(tv_SDATE);// 在表格內填入textview

			TextView tv_Cross = new TextView(this); // 新增一個Textview
			LayoutParams tlp_tv_Cross = new LayoutParams(0,LayoutParams.MATCH_PARENT);//margin 那邊的 0 要貼齊屏幕就改0
			tlp_tv_Cross.weight=3;
			tv_Cross.setLayoutParams(tlp_tv_Cross);
			tv_Cross.setGravity(Gravity.CENTER);
			tv_Cross.setText(payListTemp[i][2]);// 填入第三欄
			tv_Cross.setTextColor(Color.parseColor("#3682A5"));
			tv_Cross.setTextSize(TypedValue.COMPLEX_UNIT_SP,19) ;//文字大小
			tv_Cross.setBackgroundResource(R.drawable.img_payment_detail_mid_03);
			tr_assistant[i].addView(tv_Cross);// 在表格內填入textview

			// Rows are appended after whatever rows the layout file already defines, in item
			// order.
			tl.addView(tr_assistant[i], new TableLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); // 在版面上用表格顯示
		}

		// **新增**
		// -------------------------------------------------------------------------

		amtTotal=b.getString("payAmt");
		
		// The total row has two cells. The label has weight 3 and the amount has weight 6, so the
		// label lines up with the first item column and the amount spans the other two.
		TableRow tr_Assitants_Payfee = new TableRow(this); // 新增一行
		LayoutParams tlp_tr2 = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		tr_Assitants_Payfee.setLayoutParams(tlp_tr2); // 設定一行佈局大小			

		TextView tv_fee = new TextView(this); // 新增一個Textview
		LayoutParams tlp_tv_fee = new LayoutParams(0,LayoutParams.MATCH_PARENT);//margin 那邊的 0 要貼齊屏幕就改0
		tlp_tv_fee.setMargins(0, 0, 0, 0);
		tlp_tv_fee.weight=3;
		tv_fee.setLayoutParams(tlp_tv_fee);
		tv_fee.setGravity(Gravity.CENTER);
		// The label text comes from string resources; the amount comes from the "payAmt" extra
		// unchanged.
		tv_fee.setText(this.getResources().getString(R.string.PaymentFee));//填入費用 
		tv_fee.setTextColor(Color.parseColor("#626262"));
		tv_fee.setTextSize(TypedValue.COMPLEX_UNIT_SP,19) ;//文字大小
		if(Build.VERSION.SDK_INT >= 17){
			tv_fee.setBackgroundResource(R.drawable.img_payment_detail_down_01);
		}else{
			tv_fee.setBackgroundResource(R.drawable.img_payment_detail_down_01);
		}
		tr_Assitants_Payfee.addView(tv_fee);// 在表格內填入textview

		TextView tv_money = new TextView(this); // 新增一個Textview
		LayoutParams tlp_tv_money = new LayoutParams(0,LayoutParams.MATCH_PARENT);//margin 那邊的 0 要貼齊屏幕就改0
		tlp_tv_money.weight=6;
		tv_money.setLayoutParams(tlp_tv_money);
		tv_money.setGravity(Gravity.CENTER);
		tv_money.setText(amtTotal);// 填入費用
		tv_money.setTextColor(Color.parseColor("#3682A5"));
		tv_money.setTextSize(TypedValue.COMPLEX_UNIT_SP,19) ;//文字大小
		tv_money.setBackgroundResource(R.drawable.img_payment_detail_down_03);
		tr_Assitants_Payfee.addView(tv_money);// 在表格內填入textview

		tl.addView(tr_Assitants_Payfee, new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// 更新【個人基本資料】
		// -------------------------------------------------------------------------
		txt_clinicNo1 = (TextView) findViewById(R.id.txt_m10i05_clinicNo1); // 取得
																			// 病歷號碼
																			// value
		txt_consting_date1 = (TextView) findViewById(R.id.txt_m10i05_consting_date1); // 取得看診日期
																						// value
		txt_div1 = (TextView) findViewById(R.id.txt_m10i05_div1);// 取得科別 value
		txt_consult_doctor1 = (TextView) findViewById(R.id.txt_m10i05_consult_doctor1); // 取得
																						// 看診醫生
																						// value
		txt_id1 = (TextView) findViewById(R.id.txt_m10i05_id1); // 取得身分證 value
		// This looks up the same view id as txt_id1, so both fields refer to one TextView.
		txt_id_hidden1 = (TextView) findViewById(R.id.txt_m10i05_id1); // 取得身分證 value
		txt_chart_no1 = (TextView) findViewById(R.id.txt_m10i05_chartNo1); // 取得
																			// 病歷號碼
																			// value
		txt_name = (TextView) findViewById(R.id.txt_m10i05_name); // 取得姓名 value
		txt_birthday1 = (TextView) findViewById(R.id.txt_m10i05_birthday1);// 取得
																			// 生日
																			// value
		txt_gender1 = (TextView) findViewById(R.id.txt_m10i05_gender1); // 取得 性別
																		// value
		txt_patient_type1 = (TextView) findViewById(R.id.txt_m10i05_patient_type1); // 取得身分別
																					// value
		txt_clinic_type1 = (TextView) findViewById(R.id.txt_m10i05_clinic_type1); // 取得門診類別
																					// value
																					
		txt_receipt_no1 = (TextView) findViewById(R.id.txt_m10i05_receiptNo1); // 取得 收據號碼 表頭
																					

		/*** 需顯示的醫事類別顯示 ***/
		txt_clinicNo1.setText(clinicNo);// 顯示病例號碼
		txt_name.setText(name); // 顯示姓名
		txt_id1.setText(patientID); // 顯示身分證
		// Because both fields share one view, this second setText replaces the full ID, and the
		// hidden ID is what stays on screen.
		txt_id_hidden1.setText(patientIDHide); // 顯示隱藏的身分證
		// Birthday and visit date go through PaymentUtils.formatDateWithWeekday with different
		// patterns and numeric arguments. All other values are shown exactly as received.
		txt_birthday1.setText(PaymentUtils.formatDateWithWeekday(
				this.getApplicationContext(), birthday,
				"yyyy年MM月dd日", 99));
		
		txt_gender1.setText(gender); // 顯示性別
		// The visit time name is appended after a space. If "opdTimeName" is missing, string
		// concatenation adds the text "null".
		txt_consting_date1.setText(PaymentUtils.formatDateWithWeekday(
				this.getApplicationContext(), tradeDate,
				"yyyy/MM/dd", 5)
				+ " "
				+ opdTime); // 顯示看診日期 星期幾
		txt_patient_type1.setText(payType); // 顯示身分別
		txt_div1.setText(deptName); // 顯示科別
		txt_clinic_type1.setText(patientClass); // 顯示門診類別
		txt_consult_doctor1.setText(docName); // 顯示看診醫生
		txt_chart_no1.setText(patchNo); // 顯示 批價號碼
		

	}

}
