/*
 * Shows and edits a bank account setting: ID number (masked), bank and account number, received
 * through intent extras. The bank can be changed through the bank list screen (request 200), and
 * after all three fields are checked as non-empty, the ID number, bank number and trimmed account
 * are returned to the caller with RESULT_OK. Without an "IDNumber" extra the ID is taken as "NA"
 * and its row is hidden.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import tw.org.fennefen.phonereg.R;

public class M11_I04_Account_Setting extends FragmentActivity implements View.OnClickListener
{

	private Button backButton, arrowButton, saveButton;
	private TextView idNumberText, bankText;
	private EditText bankAccountEdit;
	private TableRow bankRow, idNumberRow;
	private String bankNo, bankName, bankAccount, idNumber;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m11_i04_account_setting);

		Bundle bundle = this.getIntent().getExtras();
		bankNo = bundle.getString("BankNo");
		bankName = bundle.getString("BankName");
		bankAccount = bundle.getString("BankAccount");
		// "NA" marks a missing ID: its row is hidden, it is shown unmasked, and it is passed back
		// as is.
		idNumber = (bundle.getString("IDNumber") == null ? "NA" : bundle.getString("IDNumber"));

		idNumberRow = (TableRow) findViewById(R.id.tableRow1);
		if (idNumber.equalsIgnoreCase("NA"))
		{
			idNumberRow.setVisibility(View.GONE);
		}

		backButton = (Button) findViewById(R.id.btn_m11i04_Back);
		arrowButton = (Button) findViewById(R.id.btn_m11i04_Arrow1);
		saveButton = (Button) findViewById(R.id.btn_m11i04_save);

		backButton.setOnClickListener(this);
		arrowButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		bankAccountEdit = (EditText) findViewById(R.id.edt_m11i04_account_id);
		bankAccountEdit.setText(bankAccount);

		idNumberText = (TextView) findViewById(R.id.txt_m11i04_id_num);
		//隱碼顯示
		if(!idNumber.equalsIgnoreCase("NA")&&idNumber.length()>7){
			idNumberText.setText(idNumber.substring(0,4)+"***"+idNumber.substring(7,idNumber.length()));
		}else {
			idNumberText.setText(idNumber);
		}
		
		bankText = (TextView) findViewById(R.id.txt_m11i04_bank);
		// The label shows bank number and name run together, or the number alone when no name was
		// passed.
		if (null != bankNo && null != bankName)
			bankText.setText(bankNo + bankName);
		else if ( null != bankNo )
			bankText.setText(bankNo);
		
		bankRow = (TableRow) findViewById(R.id.tableRow2);
		bankRow.setOnClickListener(this);
		
	}

	/**
	 * Checks the ID label, bank label and account entry in that order; the first empty one shows
	 * an OK-only alert and stops the save.
	 */
	private void validateAndSave()
	{
		// This reads the label, so a hidden "NA" or a masked ID still counts as filled in.
		if (idNumberText.getText().toString().trim().length() == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PaymentPleaseInputIDNumbers);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			builder.create();
			builder.show();
			return;
		}
		
		if (bankText.getText().toString().trim().length() == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PaymentPleaseInputAccount);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			builder.create();
			builder.show();
			return;
		}

		if (bankAccountEdit.getText().toString().trim().length() == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PaymentPleaseInputBankAccount);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			builder.create();
			builder.show();
			return;
		}


		Intent intent = new Intent(this, M11_I04_Account_Setting.this.getClass());
		Bundle bundle = new Bundle();

		// The unmasked ID from the extras is returned, not the masked label text.
		bundle.putString("IDNumber", idNumber);
		// "BankNo" returns the bank number, from the extras or from the picker.
		bundle.putString("BankNo", bankNo);
		bundle.putString("BankAccount", bankAccountEdit.getText().toString().trim());

		intent.putExtras(bundle);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
			

	}

	private void openBankPicker()
	{
		if (!PaymentUtils.isNetworkAvailable(getApplicationContext()))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			PaymentUtils.showPaymentErrorDialog(getApplicationContext(), "Err01", "", builder);
			return;
		}

		Intent intent = new Intent(M11_I04_Account_Setting.this, M11_I05_Bank.class);
		// The hospital ID is forwarded from this screen's own intent, and the current bankNo is
		// passed along to the list.
		intent.putExtra("hospitalID", getIntent().getStringExtra("hospitalID"));
		intent.putExtra("strBankNo", bankNo);
		// Its answer arrives under request 200.
		this.startActivityForResult(intent, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 200 && resultCode == Activity.RESULT_OK)
		{
			Bundle bundle = intent.getExtras();
			bankNo = bundle.getString("BankNo");
			// After a pick the label shows the bank number only; bankName keeps the value from the
			// extras.
			bankText.setText(bankNo);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_m11i04_Back:
			finish();
			break;
		case R.id.btn_m11i04_save:
			this.validateAndSave();
			break;
		case R.id.btn_m11i04_Arrow1:
		// The arrow button and the whole bank row both open the bank list.
		case R.id.tableRow2:
			this.openBankPicker();
			break;
		}
	}
}
