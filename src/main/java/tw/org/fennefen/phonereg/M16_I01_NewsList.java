/*
 * Lists news for the hospital passed in. onCreate reads the hospital extra, wires the list click
 * and starts loadNews at once, so no user action is needed. loadNews fetches records on a worker
 * thread and maps each one's first, second and fourth fields to id, title and date. A UI-thread
 * Handler then attaches the adapter and reports errors. A tap passes that record's id, with the
 * hospital, to M16_I02_NewsContent.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tw.org.fennefen.phonereg.model.RecordFiveC;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M16_I01_NewsList extends ActivityParent implements View.OnClickListener
{
	private String hospital;

	private ProgressDialog progressDialog;

	private ListView newsList;
	/**
	 * Indexed by list position when a row is tapped, so it must stay in the same order as
	 * newsData.
	 */
	private RecordFiveC[] newsItems;
	private SimpleAdapter newsAdapter;
	private ArrayList<HashMap<String, String>> newsData;
	private Button backButton;

	private DialogHelper dialogHelper;

	private void loadNews()
	{
		final PhoneRegService service = new PhoneRegService();
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				newsList.setVisibility(View.VISIBLE);
				newsList.setAdapter(newsAdapter);
				newsList.setTextFilterEnabled(true);
				
				// Err05 counts as success here; only an empty list then shows the Err05 message.
				if (!service.errorCode.equals("") && !service.errorCode.equals("Err05"))
				{
					progressDialog.dismiss();
					dialogHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode,
							service.errorMessage));
					return;
				}
				else
				{
					progressDialog.dismiss();
					
					if (newsItems.length == 0)
					{
						dialogHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err05", ""));
					}
					progressDialog.dismiss();
				}
			}
		};

		new Thread()
		{
			@Override
			public void run()
			{
				// Only the hospital varies; empty strings fill the other two arguments.
				newsItems = service.getEmptyMedicineList(hospital, "", "");

				newsData = new ArrayList<HashMap<String, String>>();

				for (int i = 0; i < newsItems.length; i++)
				{
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("newsID", newsItems[i].first);
					map.put("title", newsItems[i].second);
					// The third field is skipped; the date shown comes from the fourth.
					map.put("newsDate", newsItems[i].fourth);
					newsData.add(map);
				}

				newsAdapter = new SimpleAdapter(M16_I01_NewsList.this, newsData, R.layout.m16_i01_news_item,
						new String[] { "title", "newsDate" },
						new int[] { R.id.m10_i01_new_item_title, R.id.m10_i01_news_item_date });
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Forwards the hospital together with the news id, since the content screen needs both to
	 * fetch the item.
	 */
	private void openNewsContent(String newsID)
	{
		Bundle bundle = new Bundle();
		bundle.putString("hospital", hospital);
		bundle.putString("newsID", newsID);

		Intent I = new Intent(M16_I01_NewsList.this, M16_I02_NewsContent.class);
		I.putExtras(bundle);
		startActivity(I);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_m10i01_back:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m16_i01_newslist);
		dialogHelper = new DialogHelper(activityContext);
		Bundle bundle = getIntent().getExtras();

		hospital = bundle.getString("hospital");

		newsList = (ListView) findViewById(R.id.lst_m10i01_newslist);

		backButton = (Button) findViewById(R.id.btn_m10i01_back);
		backButton.setOnClickListener(this);

		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The first field of the tapped record is used as the news id.
				openNewsContent(newsItems[position].first);				
			}
		});

		loadNews();
	}
}
