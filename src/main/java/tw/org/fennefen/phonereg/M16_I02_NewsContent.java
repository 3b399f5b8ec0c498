/*
 * Shows one news item. onCreate reads the hospital and newsID extras and calls loadContent, which
 * fetches the record on a worker thread. A UI-thread Handler then puts the fourth field in the
 * date view and the third in the content view. When the fifth field is a non-empty URL, the
 * Handler also loads that page in a WebView.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import tw.org.fennefen.phonereg.model.RecordFiveC;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M16_I02_NewsContent extends ActivityParent implements View.OnClickListener
{
	private String hospital;
	private String newsId;

	private ProgressDialog progressDialog;

	/**
	 * Written by the worker thread and read only after the handler receives its message.
	 */
	private RecordFiveC newsContent;

	private Button backButton;
	
	private DialogHelper dialogHelper;
	
	private void loadContent()
	{
		final PhoneRegService service = new PhoneRegService();
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Any code other than empty or Err05 shows the translated message and leaves the
				// views unfilled.
				if (!service.errorCode.equals("") && !service.errorCode.equals("Err05"))
				{
					progressDialog.dismiss();
					dialogHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode,
							service.errorMessage));
					return;
				}
				else
				{
					TextView dateView = (TextView) findViewById(R.id.txt_m10i02_date);
					TextView contentView = (TextView) findViewById(R.id.txt_m10i02_content);

					// Reached on empty or Err05 codes; newsContent and its fifth field are
					// expected non-null here.
					dateView.setText(newsContent.fourth);
					contentView.setText(newsContent.third);

					// 有網址時才載入網頁
					if (newsContent.fifth.length() != 0)
					{
						WebView page = (WebView) findViewById(R.id.wb_m10i02_page);
						// Zoom controls, JavaScript and overview mode are set before loading, so a
						// wide page opens zoomed out to fit and can be zoomed.
						WebSettings settings = page.getSettings();

						settings.setBuiltInZoomControls(true);
						settings.setJavaScriptEnabled(true);
						settings.setLoadWithOverviewMode(true);

						page.loadUrl(newsContent.fifth);
					}

					// Dismissed once loading starts; loadUrl returns before the page finishes.
					progressDialog.dismiss();
				}
			}
		};

		new Thread()
		{
			@Override
			public void run()
			{
				// The news id goes in the third argument, with empty strings in the second and
				// fourth.
				newsContent = service.getEmptyRegInfo(hospital, "", newsId, "");

				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_m10i02_back:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m16_i02_news_content);
		dialogHelper = new DialogHelper(activityContext);
		Bundle bundle = getIntent().getExtras();
		hospital = bundle.getString("hospital");
		newsId = bundle.getString("newsID");

		backButton = (Button) findViewById(R.id.btn_m10i02_back);
		backButton.setOnClickListener(this);

		loadContent();
	}
}
