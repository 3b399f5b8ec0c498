/*
 * Lists a patient's payment records for one hospital and lets the user open a receipt detail
 * screen or a QR certification screen for any row. onCreate reads the hospital, ID number,
 * birthday and mode flags from the intent extras, sets up the two back buttons and the finish
 * receiver, then calls loadRecords. Each network call runs on a worker thread, and a Handler
 * created on the UI thread takes the result back to the screen. The records array is shared state:
 * the worker thread writes it, the adapter reads it on every call, and in mode "A" the result
 * handler replaces it with a filtered copy. loadDetails fetches the receipt for a tapped row, and
 * messageHandler packs the first receipt into extras for M10_I05_Pay_Detail.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;
import tw.org.fennefen.phonereg.paymentActive.data.PaymentApiClient;
import tw.org.fennefen.phonereg.paymentActive.data.PayInfo;
import tw.org.fennefen.phonereg.paymentActive.data.ReceiptDetail;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M10_I06_Query extends FragmentActivity implements View.OnClickListener {
	private String idNumber;
	private String birthday;
	private String transNo, payInfoList, clinicNoList;
    private String hospitalId, hospitalName, hospitalTitle;
    /**
     * Written by the loadRecords worker thread and read by the handlers and the adapter; in mode
     * "A" the handler replaces it with only the rows of one transaction.
     */
    private PayInfo[] records;
	/**
	 * Written by the loadDetails worker thread; messageHandler reads only element 0.
	 */
	private ReceiptDetail[] details;
	private DialogHelper messageDialog;
	private ListView listView;
	private TextView explainText;
	private ProgressDialog progressDialog;
	/**
	 * Used by loadDetails, and its errorCode and errorMessage are read afterwards by
	 * messageHandler; loadRecords creates its own client instead.
	 */
	final PaymentApiClient queryService = new PaymentApiClient();
	private String transInfo;
	private PayInfo[] filteredRecords;
	private String payFlag;
	private String appSeqNo;
	/**
	 * "Q" when the extra is absent; "A" turns on filtering by transNo and makes the back button
	 * open M10_I02_ID_Enter.
	 */
	private String type;
	FinishReceiverHelper receiver;
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.m10_i06_query_list);
    
    messageDialog = new DialogHelper(this);
    
    Bundle extras = this.getIntent().getExtras();
    hospitalId = extras.getString("hospitalID");
    hospitalName = extras.getString("hospitalName");
    idNumber = extras.getString("IDNumber");
    birthday = extras.getString("Birthday");
    // A missing AppSeqNo becomes the empty string.
    appSeqNo =  extras.getString("AppSeqNo")== null ? "":extras.getString("AppSeqNo");
    transInfo = extras.getString("transInfo");
    payFlag = extras.getString("payFlag");
    extras.getString("payMsg");
    type = extras.getString("type")== null ? "Q":extras.getString("type");
    
    // The transaction fields are read only in mode "A"; in other modes transNo stays null, and the
    // filter that compares against it does not run.
    if(type.equalsIgnoreCase("A")) {
	    transNo =  extras.getString("transNo");
	    payInfoList = extras.getString("strMyPayInfoList");
	    clinicNoList = extras.getString("clinicNoList");
    }
    
    explainText = (TextView) findViewById(R.id.textView1);
    // Mode "Q" takes precedence; otherwise hospital "G" gets a different explanation, and for any
    // other hospital the layout's own text is kept.
    if (type.equals("Q") )
    	explainText.setText(getString(R.string.PaymentQueryExplain3));
    else if (hospitalId.equalsIgnoreCase("G") ) {
    	explainText.setText(getString(R.string.PaymentQueryExplain2));
    }    	
    listView = (ListView) findViewById(R.id.lst_m10i06_feelist);
    hospitalTitle = hospitalName;
    back2_flag = (Button) findViewById(R.id.btn_m10i06_back2);
    back2_flag.setOnClickListener(this);
    back = (Button) findViewById(R.id.btn_m10i06_back);
    back.setOnClickListener(this);

    // payFlag "Y" shows only back2, which broadcasts FINISH_ACTION; any other value shows only
    // back, whose action depends on the mode.
    if (payFlag.equalsIgnoreCase("Y")) {
    	back.setVisibility(View.GONE);
	} else {
		back2_flag.setVisibility(View.GONE);
	}


	// Registered before loading starts and unregistered in onDestroy, so the two calls must stay
	// paired.
	receiver = new FinishReceiverHelper(this, this);
	receiver.registerFinishReceiver(FinishReceiverHelper.FINISH_ACTION);
    loadRecords();
  }
  
  private Button back2_flag;
  /**
   * super is not called, so the default finish does not happen here; the screen closes only
   * through whatever receives the FINISH_ACTION broadcast.
   */
  @Override
  public void onBackPressed() {
	  Intent intent = new Intent(FinishReceiverHelper.FINISH_ACTION);
	  sendBroadcast(intent);
  }
  
  
  private Button back;
  /**
   * back2 behaves like the back key; back in mode "A" starts M10_I02_ID_Enter with the hospital id
   * and name and leaves this activity open, while in other modes it simply finishes.
   */
  public void onClick(View v) {
	  Bundle bundle;
	  Intent intent;
	  switch (v.getId()) {
	  case R.id.btn_m10i06_back2:
		  Intent intent2 = new Intent(FinishReceiverHelper.FINISH_ACTION);
		  sendBroadcast(intent2);
		  break;
	  case R.id.btn_m10i06_back:
		  if(type.equalsIgnoreCase("A") )	{
			  bundle = new Bundle();
			  bundle.putString("HOSP_ID", hospitalId);
			  bundle.putString("HOSP_NAME", hospitalName);
			  intent = new Intent(M10_I06_Query.this, M10_I02_ID_Enter.class);
			  intent.putExtras(bundle);
			  M10_I06_Query.this.startActivity(intent);
		  } else {
			  this.finish();
		  }		
		  break;
	  }
  }

  /**
   * The Handler is built on the calling UI thread, so handleMessage runs there after the worker
   * thread has assigned records; the progress dialog is dismissed on both the success and the
   * error path.
   */
  private void loadRecords() {
	  final PaymentApiClient client = new PaymentApiClient();
	  progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
	  final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// A null or empty errorCode counts as success; in that case records is expected to
				// hold the returned array.
				if (client.errorCode == null || client.errorCode.equals("")) {
					progressDialog.dismiss();
					// With no rows, a no-data dialog is shown and the list keeps no adapter; the
					// cancel listener does nothing.
					if (records.length == 0) {
						messageDialog.showTitledText("", PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentNoDataFound)), 
							    new DialogInterface.OnCancelListener() {
							        public void onCancel(DialogInterface dialog) {
							        }
						});
					} else {
						// The adapter reads the records field on every call and keeps no copy of
						// its own. Replacing records below therefore changes what it reports, and
						// it is told so.
						RecordAdapter mAdapter = new RecordAdapter(M10_I06_Query.this);
						listView.setAdapter(mAdapter);						
						// Example: transNo values [T1, T2, T1] with transNo T1 collect indices 0
						// and 2, so cnt ends at 1 and the list shows two rows; when nothing
						// matches, cnt stays -1 and every record is kept.
						if (type.equalsIgnoreCase("A") ) {
							// keep only the records that belong to the given transaction
							int i, cnt=-1;
							ArrayList tmpArray = new ArrayList();
							for(i=0; i<records.length; i++) {
								if (records[i].transNo.equals(transNo)) {
									cnt++;
									tmpArray.add(Integer.valueOf(i));
								}
							}
							if(cnt>=0) {
								filteredRecords = new PayInfo[tmpArray.size()];
								for(i=0; i<tmpArray.size(); i++ ) {
									PayInfo tempPayInfo = new PayInfo();
									tempPayInfo = records[((Integer)tmpArray.get(i) ).intValue()];
									filteredRecords[i] = tempPayInfo;
								} //for(i)
								// The assignment on the next line replaces this array, so the
								// adapter sees filteredRecords.
								records = new PayInfo[filteredRecords.length]; 
								records = filteredRecords;
								// Needed because the adapter was attached before the filtering and
								// reads records.length on each getCount.
								mAdapter.notifyDataSetChanged();
							}
						} //if type=="A"
					}
				} else  {
					progressDialog.dismiss();
					messageDialog.showTitledText("", PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", client.errorMessage), 
						    new DialogInterface.OnCancelListener() {
						        public void onCancel(DialogInterface dialog) {
						        }
					});
				}
			}
		};
	    new Thread() {
	            public void run() {
	            	// The empty strings, "Y", "zh-TW" and "1" are passed as given; the message is
	            	// sent only after records has been assigned.
	            	records = client.getPayInfo(hospitalId, idNumber, birthday, "", "", "Y", "zh-TW","1");	               
	            	handler.sendEmptyMessage(0);
	            }
	    }.start();		
	}
  
  /**
   * Passes the row's receiveMedicineNo and opdDate to M10_I08_Certification with no network call.
   */
  private void startCertification(int position) {
	  Bundle bundle = new Bundle();
	  bundle.putString("receiveMedicineNo", records[position].receiveMedicineNo);
	  bundle.putString("opdDate", records[position].opdDate);
	  Intent intent = new Intent(M10_I06_Query.this, M10_I08_Certification.class);
	  intent.putExtras(bundle);
	  M10_I06_Query.this.startActivity(intent);
  }
  
  /**
   * The row position travels as arg1 of the message, so messageHandler can read transNo and
   * receiveMedicineNo from the same row that was tapped.
   */
  private void loadDetails(final int position) {
	  Log.d("", String.format("%d", position));
	  progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
	  new Thread() {
		  public void run() {
			  // The receipt is looked up by the clinicNo of the tapped row.
			  details = queryService.getReceiptList(hospitalId, records[position].clinicNo, "Y", "zh-TW","1");
			  messageHandler.sendMessage(messageHandler.obtainMessage(0, position, 0));
		  }
	  }.start();
  }
  
  /**
   * Built during construction on the UI thread, so it runs there; it succeeds only when errorCode
   * is empty and at least one receipt was returned, and any other case shows errorMessage.
   */
  private Handler messageHandler = new Handler() {
      public void handleMessage(Message msg) {
      	if (queryService.errorCode.equals("") && details.length!= 0) {
      		Bundle bundle = new Bundle();
      		bundle.putString("hospitalID", hospitalId);
      		bundle.putString("hospitalName", hospitalName);
      		bundle.putString("opdTimeName", details[0].opdTimeName);
			bundle.putString("clinicNo", details[0].clinicNo);
      		bundle.putString("opdDate", details[0].opdDate);
			bundle.putString("insuranceInfo", details[0].insuranceInfo);
      		bundle.putString("deptName", details[0].deptName);
      		bundle.putString("patientClass", details[0].patientClass);      		
      		bundle.putString("doctorName", details[0].doctorName);
			bundle.putString("idNum", details[0].idNum);
      		bundle.putString("idNum_hidden", details[0].idNumHidden);
      		bundle.putString("chartNo", details[0].chartNo);
			bundle.putString("patientName", details[0].patientName);
      		bundle.putString("birthday", details[0].birthday);
      		bundle.putString("sex", details[0].sex);
			// a_count is the number of accounts; row 0 holds the three header labels, and row j
			// holds account j as keys account j0, j1, j2, so two accounts give account10 to
			// account22.
			bundle.putInt("a_count", details[0].accounts.length);
			bundle.putString("account00", getResources().getString(R.string.PaymentCategory));
			bundle.putString("account01", getResources().getString(R.string.PaymentNHPay));
			bundle.putString("account02", getResources().getString(R.string.PaymentPPay));

			for(int j=1;j<(details[0].accounts.length)+1;j++) {
				// Each "(" is preceded by a line break, so a bracketed part of the account number
				// shows on its own line.
				bundle.putString("account"+String.valueOf(j)+"0", details[0].accounts[j-1].accountNo.replace("(","\n("));
				bundle.putString("account"+String.valueOf(j)+"1", details[0].accounts[j-1].amount);
				bundle.putString("account"+String.valueOf(j)+"2", details[0].accounts[j-1].payDate);
			}
      		bundle.putString("receiptNo", details[0].receiptNo);
      		bundle.putString("payAmt", details[0].payAmt);

			// transNo and receiveMedicineNo come from the tapped row (msg.arg1).
			bundle.putString("transNo", records[msg.arg1].transNo);
			bundle.putString("transTime", details[0].transTime);			
			bundle.putString("transInfo", transInfo);
			bundle.putString("type",type);
			bundle.putString("receiveMedicineNo",records[msg.arg1].receiveMedicineNo);

      		Intent intent = new Intent(M10_I06_Query.this, M10_I05_Pay_Detail.class);
      		intent.putExtras(bundle);
      		M10_I06_Query.this.startActivity(intent);
      		// The dialog is dismissed only after the detail activity has been started.
      		progressDialog.dismiss();
      	} else {
      		progressDialog.dismiss();
      		messageDialog.showText(RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", queryService.errorMessage));
      	}
      }
  };


	/**
	 * Caches a row's views and is stored as the row view's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	public final class ItemViewHolder {
		TextView hospitalTitleView;
		TextView divisionView;
		TextView doctorView;
		TextView sumView;
		TextView dateView;
		TextView noonTypeView;;
		Button detailButton;
		Button certButton;
		TextView medicineNoView;
		TextView unitNumView;
	}

	/**
	 * getItem and getItemId return placeholders; row clicks are handled by listeners on each row's
	 * own buttons instead.
	 */
	private class RecordAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public RecordAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Reads the activity's records field on every call, so replacing that field changes the
		 * row count.
		 */
		public int getCount() {
			return records.length;
			}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.m10_i06_query_list_item, null);

				holder = new ItemViewHolder();
				holder.hospitalTitleView = (TextView)convertView.findViewById(R.id.txt_m10i06_item_hospitalTitle);
				holder.dateView = (TextView)convertView.findViewById(R.id.txt_m10i06_item_date);
				holder.noonTypeView = (TextView)convertView.findViewById(R.id.txt_m10i06_item_noonType);
				holder.divisionView = (TextView)convertView.findViewById(R.id.txt_m10i06_item_div);
				holder.doctorView = (TextView)convertView.findViewById(R.id.txt_m10i06_item_doctor);
				holder.medicineNoView = (TextView)convertView.findViewById(R.id.txt_m10i06_item_medicineNo);
				holder.unitNumView = (TextView)convertView.findViewById(R.id.txt_unit_num);
				holder.sumView = (TextView)convertView.findViewById(R.id.txt_m10i06_sum);
				holder.detailButton = (Button)convertView.findViewById(R.id.btn_m10i06_detail);
				holder.certButton = (Button)convertView.findViewById(R.id.btn_payment_cert);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder)convertView.getTag();
			}

			// Every row shows the same hospital title, taken from hospitalName.
			holder.hospitalTitleView.setText(hospitalTitle);
			holder.divisionView.setText(records[position].deptName);
			holder.doctorView.setText(records[position].doctorName);
			holder.medicineNoView.setText(records[position].receiveMedicineNo);

			// show the unit label only when a medicine number exists
			if(records[position].receiveMedicineNo != null && !records[position].receiveMedicineNo.equals("") ) {
				holder.unitNumView.setVisibility(View.VISIBLE);
			} else {
				holder.unitNumView.setVisibility(View.GONE);
			}
			// opdDate is formatted by PaymentUtils with the "yyyy/MM/dd" pattern and the argument
			// 5 as passed.
			holder.dateView.setText(PaymentUtils.formatDateWithWeekday(getApplicationContext(), records[position].opdDate, "yyyy/MM/dd", 5));
			holder.noonTypeView.setText(records[position].opdTimeName);
			holder.sumView.setText(records[position].amount);

			// Listeners are reassigned on every bind, because a recycled view still carries the
			// listeners of the position it last showed.
			holder.detailButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadDetails(position);
				}
			});
			holder.certButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startCertification(position);
				}
			});
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		receiver.unregisterFinishReceiver();
	}

}
