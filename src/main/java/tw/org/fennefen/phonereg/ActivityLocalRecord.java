/*
 * Hosts a two-tab local-record screen. onCreate reads the "hospital" extra, binds the two tab
 * buttons and selects the register tab by calling clickRegisterButton directly. Each click handler
 * returns early when its fragment is already showing, swaps the button backgrounds so the chosen
 * tab looks selected, and hands the fragment to showFragment. showFragment replaces whatever sits
 * in R.id.fragment1. The reminders tab is given the hospital code as a new arguments bundle each
 * time it is shown.
 */
package tw.org.fennefen.phonereg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import tw.org.fennefen.phonereg.util.view.FragmentActivityParent;

/**
 * 本機資料頁面<br/>
 * 
 */
public class ActivityLocalRecord extends FragmentActivityParent
{
	private String hospitalCode;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;

	private Button registerButton;
	private Button remindersButton;

	private Fragment registerFragment;
	private Fragment remindersFragment;

	private void showFragment(Fragment fragment)
	{
		fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.replace(R.id.fragment1, fragment);
		fragmentTransaction.commit();
		// Runs the replace at once rather than later, so isVisible reflects the new tab by the
		// next click.
		fragmentManager.executePendingTransactions();
		
	}

	public void clickRegisterButton(@SuppressWarnings("unused") View view)
	{
		if (registerFragment.isVisible()) return;
		
		registerButton.setBackgroundResource(R.drawable.table_tag_left);
		remindersButton.setBackgroundResource(R.drawable.blue_background);
		showFragment(registerFragment);
	}
	
	public void clickRemindersButton(@SuppressWarnings("unused") View view)
	{
		if (remindersFragment.isVisible()) return;
		
		registerButton.setBackgroundResource(R.drawable.blue_background);
		remindersButton.setBackgroundResource(R.drawable.table_tag_right);
		// A new bundle is built on every switch, so the reminders fragment always receives the
		// current hospitalCode.
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospitalCode);
		remindersFragment.setArguments(bundle);
		showFragment(remindersFragment);
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// The launching intent must carry extras, or getExtras returns null here.
		hospitalCode = getIntent().getExtras().getString("hospital");
		setContentView(R.layout.activity_local_record);

		registerButton = (Button) findView(R.id.btn_regist);
		remindersButton = (Button) findView(R.id.btn_reminders);

		// fragmentManager must be set before the first clickRegisterButton call, because
		// showFragment uses it.
		fragmentManager = getSupportFragmentManager();
		clickRegisterButton(registerButton);
	}
}
