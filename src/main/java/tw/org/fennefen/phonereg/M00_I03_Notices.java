/*
 * Shows the text passed in the launching intent's "Message" extra and closes when its back button
 * is pressed.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * M00_I03_NOTICES.java
 * 公文版
 */
public class M00_I03_Notices extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_m00i03_back: // 返回
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m00_i03_notices);

		// 取出 intent Extranc
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();

		// 公告資料
		TextView notices_text = (TextView) findViewById(R.id.txt_m00i03_notices);
		// The intent must carry extras; a missing "Message" key passes null, which leaves the view
		// empty.
		notices_text.setText(extras.getString("Message"));

		Button back = (Button) findViewById(R.id.btn_m00i03_back);	

		back.setOnClickListener(this); // back
	}
}
