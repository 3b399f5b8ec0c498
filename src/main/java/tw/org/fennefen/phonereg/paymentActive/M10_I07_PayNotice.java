/*
 * Shows the payment notice as a ViewPager built from a single inflated page, with a back button on
 * that page. onCreate inflates the page into the pages list, and the adapter hands out those same
 * view instances. The back button finishes the activity with result code 0 and an intent carrying
 * an empty bundle.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import tw.org.fennefen.phonereg.R;

public class M10_I07_PayNotice extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private String subTitle;
	/**
	 * Holds the inflated page views; the adapter adds and removes these same instances rather than
	 * creating new ones.
	 */
	private List<View> pages;
	private ViewPager guidePager;
	private PayNoticePagerAdapter guideAdapter;
	private ImageView[] indicators;	
	private Button back;
	private int currentPage;
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.m10_i07_pay_notice);
    LayoutInflater inflater = this.getLayoutInflater();
    
    View view1 = inflater.inflate(R.layout.m10_i07_pay_notice_01, null);
    pages = new ArrayList<View>();
    pages.add(view1);
    guideAdapter = new PayNoticePagerAdapter(); 
    guidePager = (ViewPager) findViewById(R.id.p_m10i07_guidepage);    
    guidePager.setAdapter(guideAdapter);
    guidePager.setOnPageChangeListener(this);
    
    back = (Button) view1.findViewById(R.id.btn_m10i07_Back);
    back.setOnClickListener(this);  

    getResources().getStringArray(R.array.hospital_name);
    subTitle = "";
  }

  @Override
  public void onPageScrollStateChanged(int state) {
	  
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	  
  }

  @Override
  public void onPageSelected(int position) {
	  selectPage(position);
  }
  
  /**
   * Only pages 0 and 1 are accepted, and selecting the current page again does nothing; for
   * example, going from 0 to 1 disables indicators[1], enables indicators[0] and sets currentPage
   * to 1.
   */
  private void selectPage(int page) {
	  if (page < 0 || page > 1 || currentPage == page)
		  return;
	  indicators[page].setEnabled(false);
	  indicators[currentPage].setEnabled(true);
	  currentPage = page;
  }
  
  private class PayNoticePagerAdapter extends PagerAdapter {

	  /**
	   * Return the number of views available.
	   */
	  @Override
	  public int getCount() {
		  return pages.size();
	  }

	  @Override
	  public void finishUpdate(View container) {
		  
	  }

	  @Override
	  public void startUpdate(View container) {
		  
	  }

	  /**
	   * The stored view is added at index 0 and also returned as the page key, which
	   * isViewFromObject then matches by identity.
	   */
	  @Override
	  public Object instantiateItem(View container, int position) {
		  ((ViewPager)container).addView(pages.get(position), 0);
		  return pages.get(position);
	  }

	  @Override
	  public void destroyItem(View container, int position, Object object) {
	    ((ViewPager) container).removeView(pages.get(position));
	  }

	  @Override
	  public boolean isViewFromObject(View view, Object object) {
		  return view == object;
	  }

	  @Override
	  public Parcelable saveState() {
		  // Nothing is saved, so restoreState has nothing to restore.
		  return null;
	  }

	  @Override
	  public void restoreState(Parcelable state, ClassLoader loader) {
		  
	  }

  }

@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_m10i07_Back:
		// The intent targets this same class but serves only as the result data; result code 0
		// equals RESULT_CANCELED.
		Class cls = this.getClass();
    	Intent intent = new Intent(M10_I07_PayNotice.this, cls);
        Bundle bundle00 = new Bundle();
        intent.putExtras(bundle00);
        setResult(0,intent);
        finish();	
	}
	
}
}
