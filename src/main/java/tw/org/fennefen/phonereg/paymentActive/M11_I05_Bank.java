/*
 * Lets the user pick a bank from a list fetched for a hospital, narrow it by typed text, and
 * return the chosen bank to the caller. onCreate reads the extras, wires the search box and calls
 * loadBanks, which fetches on a worker thread and hands off to handler on the main thread; handler
 * builds the adapter. The adapter always draws from filteredBanks, which getCount resets to the
 * full banks array while the search text is blank and BankFilter replaces otherwise. Tapping a row
 * puts BankNo and BankName in the result and finishes.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;
import tw.org.fennefen.phonereg.paymentActive.data.LoginRecord;
import tw.org.fennefen.phonereg.paymentActive.data.PaymentApiClient;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M11_I05_Bank extends FragmentActivity implements View.OnClickListener {

	private ProgressDialog progressDialog;
	/**
	 * Besides fetching, service keeps errorCode and errorMessage, which handler reads once the
	 * fetch has finished.
	 */
	final PaymentApiClient service = new PaymentApiClient();

	private ListView listView;
	BankAdapter adapter;

	private Button backButton;

	EditText searchInput;

	/**
	 * Set in handleMessage to the index of the last bank whose userId equals strBankNo; stays -1
	 * when none match.
	 */
	private int whichSelect = -1;
	private String hospital;
	private String strBankNo;
	private DialogHelper dialog;

	private tw.org.fennefen.phonereg.paymentActive.data.LoginRecord[] banks;
	/**
	 * The array that getView indexes by position; it is either banks itself or a filtered copy.
	 */
	private tw.org.fennefen.phonereg.paymentActive.data.LoginRecord[] filteredBanks;
	/**
	 * Created lazily by BankAdapter.getFilter and kept here, so every search reuses one instance.
	 */
	private BankFilter filter;

	/**
	 * The progress dialog stays up until handler dismisses it on either the error path or the
	 * success path.
	 */
	private void loadBanks() {
	    progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
	    new Thread() {
		@Override
		public void run() {
		    banks = service.getBankList(hospital, "zh-TW", "1");
		    // handleMessage ignores the message contents, so an empty message with what 0 is only
		    // a wake-up signal.
		    handler.sendEmptyMessage(0);
		}
	    }.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_m11i05_Back:
			finish();
			break;
		}
	}

	/**
	 * Created while the activity is constructed, so it is bound to the main thread and may touch
	 * views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A non-empty errorCode or an empty list shows the error and returns before an adapter
			// exists, so typing in the search box then does nothing.
			if (service.errorCode.equals("") == false || banks.length == 0) {
				progressDialog.dismiss();
				dialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", service.errorMessage));
				return;
			}

			progressDialog.dismiss();

			// The loop runs to the end without breaking, so if two banks share a userId the later
			// index wins.
			for (int i = 0; i<banks.length; i++) {
			    	if (banks[i].userId.equals(strBankNo)) {
			    	    whichSelect = i;
			    	}
			}

			// The adapter exists only after a good load; the TextWatcher checks for null because
			// of this.
			adapter = new BankAdapter(M11_I05_Bank.this);
			listView.setTextFilterEnabled(true);
			listView.setAdapter(adapter);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m11_i05_bank);

		Bundle extras = this.getIntent().getExtras();
		// hospital is the only caller input the bank list request depends on.
		hospital = extras.getString("hospitalID");
		strBankNo = extras.getString("strBankNo");

		dialog = new DialogHelper(this);

		backButton = (Button) findViewById(R.id.btn_m11i05_Back);
		backButton.setOnClickListener(this);

		getResources().getStringArray(R.array.PaymentBankID);

		listView = (ListView) findViewById(R.id.list_view);

		searchInput = (EditText) findViewById(R.id.inputSearch);

		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)

			{
				// the list filters once the banks have loaded
				if (adapter != null) adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)

			{
			}

			@Override
			public void afterTextChanged(Editable s)

			{
			}

		});

		loadBanks();
	}

	/**
	 * Caches the row's views in the row's tag, so recycled rows skip findViewById.
	 */
	public final class BankViewHolder {
		TextView bankNameView;
		ImageView selectedIcon;
	}

	private class BankAdapter extends BaseAdapter implements Filterable {

		private LayoutInflater inflater;

		public BankAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
		    // A blank search, after trimming, resets filteredBanks to banks. For example, typing "
		    // " runs the filter with " ", but the refresh that follows sees a trimmed "" and shows
		    // every bank.
		    if (searchInput.getText().toString().trim().equals(""))
		    {
		        filteredBanks = banks;
			return banks.length;
		    } else {
			// filteredBanks is null until a filter result is published, and the row count is 0
			// then.
			return filteredBanks==null || filteredBanks.length <= 0 ? 0 : filteredBanks.length;
		    }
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

			BankViewHolder holder;
			if (convertView == null)

			{
				convertView = inflater
						.inflate(R.layout.m11_i06_bank_item, null);
				holder = new BankViewHolder();
				holder.bankNameView = (TextView) convertView.findViewById(R.id.BankNo);
				holder.selectedIcon = (ImageView) convertView.findViewById(R.id.bank_select_image);
				convertView.setTag(holder);
			} else {
				holder = (BankViewHolder) convertView.getTag();
			}

			// Shows userId and password joined with no separator between them.
			holder.bankNameView.setText(filteredBanks[position].userId + filteredBanks[position].password);

			// The icon's visibility is changed only when strBankNo contains a digit; otherwise it
			// keeps whatever the inflated or recycled row had.
			if (strBankNo != null && !RegUtils.stripNonDigits(strBankNo).equals(""))

			{
				holder.selectedIcon.setVisibility(filteredBanks[position].userId
						.equals(strBankNo) ? View.VISIBLE : View.GONE);
			}

			final BankViewHolder capturedHolder = holder;
			// The listener is attached again on every bind, so a recycled row acts on its current
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)

				{

					// When offline, the Err01 message is shown and the activity stays open with no
					// result set.
					if (!PaymentUtils.isNetworkAvailable(getApplicationContext())) {

						dialog.showText(PaymentUtils.getErrorMessage(
								getApplicationContext(), "Err01", ""));

						return;

					}

					capturedHolder.selectedIcon.setVisibility(View.VISIBLE);

					Intent mIntent = new Intent();
					Bundle mBundle = new Bundle();
					// The caller receives userId under BankNo and password under BankName.
					mBundle.putString("BankNo", filteredBanks[position].userId);
					mBundle.putString("BankName", filteredBanks[position].password);
					mIntent.putExtras(mBundle);
					setResult(RESULT_OK, mIntent);
					finish();

				}

			});

			return convertView;
		}

		@Override
		public Filter getFilter() {

		    if (filter == null) {
			filter = new BankFilter();
		    }
		    return filter;
		}

	}

	private class BankFilter extends Filter {
	    // Invoked in a worker thread to filter the data according to the constraint.

	    @Override
	    protected FilterResults performFiltering(CharSequence c) {
		// The match is a case-sensitive substring test on either field, so empty input matches
		// every bank.
		String input = c.toString();
		FilterResults filterResults = new FilterResults();
		int resultsCount = 0;
		// The first pass only counts matches so the result array can be sized exactly. For
		// example, with userIds "004", "012" and "700", the input "01" counts 1.
		for (LoginRecord rec : banks) {
		    if (rec.password.contains(input) || rec.userId.contains(input)) {
			++resultsCount;
		    }
		}

		LoginRecord[] results = new LoginRecord[resultsCount];

		int i = 0;
		for (LoginRecord rec : banks) {
		    // Matching records are copied, so filteredBanks holds its own objects rather than the
		    // ones in banks.
		    LoginRecord r = new LoginRecord();
		    r.password = rec.password;
		    r.userId = rec.userId;
		    // This uses the same test as the counting pass, so i ends equal to resultsCount.
		    if (r.password.contains(input) || r.userId.contains(input)) {
			results[i] = r;
			++i;
		    }
		}

		filterResults.values = results;
		filterResults.count = results.length;
		return filterResults;
	    }

	    // Invoked in the UI thread to publish the filtering results in the user interface.

	    @Override
	    protected void publishResults(CharSequence c, FilterResults r) {
		// Runs on the UI thread. notifyDataSetChanged makes the list call getCount and getView
		// again against the new array.
		filteredBanks = (LoginRecord[])r.values;
		adapter.notifyDataSetChanged();
	    }
	}

}
