/*
 * Shows one health-education topic as swipeable pages of base64 JPEG images, with one WebView page
 * per image. onCreate reads HealthDir and title and calls loadPages, which on a worker thread
 * fetches the page ID list and only the first page's image; startScan then builds the pager. Each
 * selected page is shown through showCurrentPage. A page whose data is still empty is fetched by
 * loadPageContent, which calls showCurrentPage again when data arrives. pages, currentPage and the
 * views attached in startScan are shared between the main thread and these fetch threads.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import tw.org.fennefen.phonereg.model.ViewRecord;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M12_I03_HealthDetail extends ActivityParent {
	/**
	 * One ViewRecord per page: title holds the page ID, date holds the base64 image data, and view
	 * holds the inflated page layout.
	 */
	private ViewRecord[] pages;
	private ArrayList<View> pageViews;
	private int currentPage = 0;
	private ProgressDialog progressDialog;
	private DialogHelper errorDisplay;
	
	private ViewPager pager;
	private String healthDir;
	private String title;
	private String[] pageIds;
	private TitleBar titleBar;
	
	/**
	 * Must run only after pages is filled. It attaches each inflated view to its ViewRecord so
	 * that showCurrentPage can find the page's WebView by index.
	 */
	private void startScan() {
		pageViews = new ArrayList<View>();
		LayoutInflater mi = getLayoutInflater();
		for (int i = 0; i < pages.length; i++) {
			View v = mi.inflate(R.layout.m12_i04_item, null);
			pages[i].view = v;
			pageViews.add(v);
		}
		pager.setAdapter(new HealthPagerAdapter(pageViews));
		// 第一次啟始時即顯示第一個 view 內容
		showCurrentPage();
	}
	
	/**
	 * Adapter for this pager.
	 */
	public class HealthPagerAdapter extends PagerAdapter {
	    public List<View> views;
	 
	    public HealthPagerAdapter(List<View> vs) {
	        views = vs;
	    }
	    
		@Override
		public int getCount() {
	        return views.size();
		}

		/**
		 * Adds the prebuilt view for the position and returns that same view as the key, which is
		 * why isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
		    ((ViewPager) container).addView(views.get(position), 0);
		    return views.get(position);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}

		@Override
		public void startUpdate(View arg0) {}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void finishUpdate(View arg0) {}
	}

	/**
	 * 取得健康資訊的圖片資料
	 */
	private void loadPages() {
		final PhoneRegService service = new PhoneRegService();
		progressDialog = ProgressDialog.show(this, "", 
				getString(R.string.loading), true);		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Err05 counts as success here, so an empty page list reaches the Err05 message
				// below instead of the generic service error.
				if (service.errorCode.equals("") || service.errorCode.equals("Err05")) {
					progressDialog.dismiss();
					if (pages.length == 0) {
						errorDisplay.showText(RegUtils.translateErrorMessage(getApplicationContext(),
								"Err05", ""));
					} else {
						startScan();
					}
					progressDialog.dismiss();
				} else {
					progressDialog.dismiss();
					errorDisplay.showText(RegUtils.translateErrorMessage(getApplicationContext(),
							service.errorCode, service.errorMessage));
				}
			}
		};
		new Thread(){
			public void run() {
				// 取得此健康資訊的頁面清單及第一頁的內容
				pageIds = service.getHealthPicList(healthDir);
				// Only page 0 gets its image now. The other pages keep a null date until they are
				// selected, and then showCurrentPage fetches them.
				pages = new ViewRecord[pageIds.length];
				for (int i = 0; i < pageIds.length; i++) {
					ViewRecord pair = new ViewRecord();
					pair.title = pageIds[i];
					pages[i] = pair;
					// 此處只取第一頁的資料
					if (i == 0) {
						pages[i].date = service.getHealthPic(healthDir, pair.title);
					}
				}
				handler.sendEmptyMessage(0);				
			}
		}.start();		
	}
	
	private void loadPageContent() {
		final PhoneRegService service = new PhoneRegService();
		progressDialog = ProgressDialog.show(this, "", 
				getString(R.string.loading), true);		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (service.errorCode.equals("") || service.errorCode.equals("Err05")) {
					progressDialog.dismiss();
					// A page that comes back empty again shows Err05 instead of being fetched again.
					if (pages.length == 0 || TextUtils.isEmpty(pages[currentPage].date)) {
						errorDisplay.showText(RegUtils.translateErrorMessage(getApplicationContext(),
								"Err05", ""));
					} else {
						showCurrentPage();
					}
					progressDialog.dismiss();
				} else {
					progressDialog.dismiss();
					errorDisplay.showText(RegUtils.translateErrorMessage(getApplicationContext(),
							service.errorCode, service.errorMessage));
				}
			}
		};
		new Thread(){
			public void run() {
				// 重新取得此頁面的資料即可
				String pageTitle = pages[currentPage].title;
				String content = service.getHealthPic(healthDir, pageTitle);
				// Stored back into pages so that later visits to this page display without another
				// fetch.
				pages[currentPage].date = content;
				handler.sendEmptyMessage(0);				
			}
		}.start();		
	}

	/**
	 * Empty data triggers a fetch instead of a display. loadPageContent calls back here only when
	 * data arrived, so the two cannot loop.
	 */
	private void showCurrentPage() {
		String htmlData = pages[currentPage].date;

		if (htmlData == null || htmlData.equalsIgnoreCase("")) {
			loadPageContent();
		} else {
			WebView webView = (WebView) pages[currentPage].view.findViewById(R.id.wv);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// The image width is the screen width in density-independent pixels. For example, 1080
			// pixels at density 3.0 gives 360.0, which is written into the width attribute.
			String html = String.format("<body style=\"margin:0;padding:0;border:0;\"><img width=\"%s\" src=\"data:image/jpeg;base64,%s\" /></body>", (double) (metrics.widthPixels / metrics.density), htmlData);
		        
	        //启用支持javascript
	        WebSettings settings = webView.getSettings();
	        settings.setSupportZoom(true);
	        settings.setJavaScriptEnabled(true);
	        settings.setBuiltInZoomControls(true);
	        webView.clearCache(true);
	        
	        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			// 更新標題
			titleBar.setTitle2(String.format("%s(%s/%s)", title, currentPage + 1, pages.length));
          
			int resDimenId = R.dimen.small_title_text_size;
			// Screens with a scaled density of exactly 3 use a separate title text size.
			if(metrics.scaledDensity == 3 ){
				resDimenId = R.dimen.small_title_text_size_for_note3;
			}
			titleBar.setTitlePadding(20);
			titleBar.setTitleSize(getResources().getDimensionPixelOffset(resDimenId));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m12_i03_healt_detail);
		titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.this_moon_health_info);
		errorDisplay = new DialogHelper(activityContext);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// 獲得傳遞資料
		Bundle bundle = getIntent().getExtras();	
		healthDir = bundle.getString("HealthDir");
		title = bundle.getString("title");
		titleBar.setTitle2(title);
		
		// 滑頁 View 物件初始化
		pager = (ViewPager) findViewById(R.id.myviewpager);
		// Each swipe updates currentPage before calling showCurrentPage, which reads it to pick
		// the page and fetch its content if needed.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				/**
				 * This method will be invoked when a new page becomes
				 * selected. Animation is not necessarily complete.
				 */
				currentPage = position;
				showCurrentPage();
			}

			@Override
			public void onPageScrolled(int page, float offset, int offset2) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		// 載入內容，採多頁捲動展出
		loadPages();
	}
}
