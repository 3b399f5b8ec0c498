/*
 * Shows the app's version name and two tappable text views, each of which opens a fixed web
 * address through an ACTION_VIEW intent.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tw.org.fennefen.phonereg.util.view.TitleBar;

/**
 * About 畫面
 */
public class M00_I00_About extends Activity implements View.OnClickListener {

	/**
	 * 開啟 URL 的網址
	 * 
	 * @param url
	 *            網址
	 */
	private void openUrl(String url) {
		// 執行 Action 為 ACTION_VIEW 的 Intent ，並指定連結網址
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// startActivity throws when no app can handle the address; the error text is then shown as
		// a short toast and the screen stays open.
		try {
			// 執行
			startActivity(browser);
		} catch (Exception e) {
			Toast.makeText(M00_I00_About.this, e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Maps each link view's id to its address; clicks from any other view do nothing.
		switch (view.getId()) {
		case R.id.cidt:
			openUrl("http://www.vendor.example");
			break;

		case R.id.see_doctor:
			openUrl("http://www.clinic-portal.example");
			break;
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m00_i00_about);

		// init title bar
		new TitleBar(this).setTitle(R.string.about);
		TextView vendorLink = (TextView) findViewById(R.id.cidt);
		TextView portalLink = (TextView) findViewById(R.id.see_doctor);

		// set click listener
		vendorLink.setOnClickListener(this);
		portalLink.setOnClickListener(this);

		/* 取得程式的版本資訊 */
		final TextView version = (TextView) findViewById(R.id.txtVersion);

		try {
			// Reads this app's own package entry; if that fails, the placeholder text is shown
			// instead of a version.
			PackageInfo pi = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			version.setText(pi.versionName);
		} catch (Exception ex) {
			version.setText("unknow");
		}
	}
}
