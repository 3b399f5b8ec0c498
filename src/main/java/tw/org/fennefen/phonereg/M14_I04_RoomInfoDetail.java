/*
 * Displays the patient table built by M14_I03_RoomInfo: onCreate reads the Name, DateName and
 * HtmlCode extras, shows the first two as labels and renders the HTML string in a WebView. The
 * back button only finishes the activity.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class M14_I04_RoomInfoDetail extends Activity implements View.OnClickListener
{
	private String roomName;
	private String htmlCode;
	private String dateName;
	
	private TextView roomNameView, dateNameView;
	private Button backButton;
	private WebView htmlView;

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_m14i04_back:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m14_i04_room_info_detail);

		// 取得傳遞資料
		Bundle bundle = getIntent().getExtras();
		roomName = bundle.getString("Name");
		htmlCode = bundle.getString("HtmlCode");
		dateName = bundle.getString("DateName");
		
		roomNameView = (TextView) findViewById(R.id.txt_m14i04_room_name);
		dateNameView = (TextView) findViewById(R.id.txt_m14i04_date_name);

		roomNameView.setText(roomName);
		dateNameView.setText(dateName);	
		
		backButton = (Button) findViewById(R.id.btn_m14i04_back);
		backButton.setOnClickListener(this);
		
		htmlView = (WebView) findViewById(R.id.wv_m14i04_html);

		// A null base URL and history URL load the string directly as UTF-8 HTML.
		htmlView.loadDataWithBaseURL(null, htmlCode, "text/html", "utf-8", null);
	}
}
