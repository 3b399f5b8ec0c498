/*
 * A menu screen whose two buttons forward this activity's own extras, unchanged, to
 * M17_I01_Reservation or M17_I02_findCancel. onCreate hides both buttons and shows a not-open
 * message unless the hospital extra equals "A".
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M17_I00_SlowNote extends Activity implements View.OnClickListener
{
	private Context context;
	private DialogHelper dialogHelper;
	Bundle extras;
	
	@Override
	public void onClick(View v) 
	{		
		// Starts as an intent with no target; only these two button ids, the only views given this
		// listener, replace it.
		Intent I = new Intent();
		switch(v.getId())
		{
		case R.id.btn_findCancel:
			I = new Intent(this,M17_I02_findCancel.class);
			break;
		case R.id.btn_reservation:
			I = new Intent(this,M17_I01_Reservation.class);
			break;
		}
		// Passes on the same extras this screen received, so the next screen sees the same
		// hospital.
		I.putExtras(extras);
		startActivity(I);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.m17_i00_symbol_list);		
        
		new TitleBar(this).setTitle(R.string.symbol_rx);
		dialogHelper = new DialogHelper(this);
		
		context = this;

		extras = getIntent().getExtras();
		
		Button  btnReservation = (Button) findViewById(R.id.btn_reservation);
		btnReservation.setOnClickListener(this);
		
		Button  btnFindCancel = (Button) findViewById(R.id.btn_findCancel);
		btnFindCancel.setOnClickListener(this);
		
		// 僅院區 A 開放此功能
		if(!extras.getString("hospital").equals("A"))
		{		
			btnReservation.setVisibility(View.GONE);
			btnFindCancel.setVisibility(View.GONE);
			dialogHelper.showMessage(R.string.notOpen);
		}
		else
		{
			btnReservation.setVisibility(View.VISIBLE);
			btnFindCancel.setVisibility(View.VISIBLE);
		}		
	}
}
