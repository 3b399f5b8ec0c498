/*
 * Runs the first-time setup. A ViewPager holds a single page, inflated from its own layout, that
 * carries an auto-save toggle and a finish button. Tapping finish stores the hospital id and the
 * toggle state in the USERDATA preferences and closes the activity. The adapter serves pages
 * straight from the pages list, and page changes go to selectPage, which moves the enabled state
 * between page indicators.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 第一次執行的相關設定
 * 
 */
public class M00_I01_FirstTimeRun extends Activity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * 快速索引滑頁的 Adapter
	 * 
	 */
	private class GuidePagerAdapter extends PagerAdapter {

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// The page count follows the pages list, which onCreate fills with one view.
			return pages.size();
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.View, int)
		 */
		@Override
		public Object instantiateItem(View view, int i) {
			((ViewPager) view).addView(pages.get(i), 0);
			// Adds the page at index 0 of the pager and returns the view itself as its key, which
			// isViewFromObject then matches by identity.
			return pages.get(i);
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#startUpdate(android.view.View)
		 */
		@Override
		public void startUpdate(View view) {
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.View, int,
		 * java.lang.Object)
		 */
		@Override
		public void destroyItem(View view, int i, Object obj) {
			((ViewPager) view).removeView(pages.get(i));
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View,
		 * java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#restoreState(android.os.Parcelable,
		 * java.lang.ClassLoader)
		 */
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#saveState()
		 */
		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState has nothing to read.
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#finishUpdate(android.view.View)
		 */
		@Override
		public void finishUpdate(View view) {
		}

	}

	private GuidePagerAdapter adapter; // 相片滑頁

	/**
	 * Index of the page whose indicator is disabled; it starts at 0.
	 */
	private int currentPage; // 目前 Page Index

	// data
	private List<View> pages;

	/**
	 * selectPage only acts once this array is set.
	 */
	private ImageView[] pageIndicators;
	private ViewPager pager;

	private String hospitalId;

	private Button finishButton;

	private ToggleButton autoSaveToggle;

	/**
	 * 完成動作
	 */
	private void saveAndFinish() {
		// 將設定存檔
		SharedPreferences pref = this.getSharedPreferences("USERDATA",
				Context.MODE_PRIVATE);

		// commit writes synchronously, so both values are stored before the activity is finished.
		SharedPreferences.Editor editor = pref.edit();
		// hospitalId is the value set in onCreate; regAutoSave is stored as Y or N from the
		// toggle.
		editor.putString("hospitalID", hospitalId);
		editor.putString("regAutoSave", this.autoSaveToggle.isChecked() ? "Y" : "N");
		editor.commit();

		this.finish();
	}

	/**
	 * 更新頁面指示
	 * 
	 * @param position
	 *            page index
	 */
	private void selectPage(int position) {
		// 只對左右相片有效果
		if ((position < 0) || (position > 1) || pageIndicators == null)
			return;

		// 不可以使用同一張相片
		if (currentPage == position)
			return;
		// 將舊相片還原
		pageIndicators[position].setEnabled(false);
		// Positions outside 0 to 1, a null indicator array or the current page are ignored before
		// this point. Otherwise the new page's indicator is disabled and the old one re-enabled;
		// for example, moving from 0 to 1 disables indicator 1 and enables indicator 0.
		pageIndicators[currentPage].setEnabled(true);
		currentPage = position;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
	 */
	@Override
	public void onPageSelected(int arg0) {
		selectPage(arg0);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Only the finish button is registered with this listener.
		switch (v.getId()) {
		case R.id.btn_m00i01_finish: // 完成
			this.saveAndFinish();
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m00_i01_first_time_run);

		View view2 = this.getLayoutInflater().inflate(
				R.layout.m00_i01_first_time_run_02, null);

		pages = new ArrayList<View>();

		pages.add(view2);

		// Looked up in the inflated page rather than the activity layout, because these views
		// belong to the page.
		this.autoSaveToggle = (ToggleButton)view2.findViewById(R.id.btn_m00i01_autosave);
		this.finishButton = (Button)view2.findViewById(R.id.btn_m00i01_finish);
		this.finishButton.setOnClickListener(this);
		
		this.hospitalId = "";
		adapter = new GuidePagerAdapter();
		pager = (ViewPager) this.findViewById(R.id.p_m00i01_guidepage);
		pager.setAdapter(adapter);
		// Registers the page-change callbacks so that a swipe reaches selectPage through
		// onPageSelected.
		pager.setOnPageChangeListener(this);
	}

}
