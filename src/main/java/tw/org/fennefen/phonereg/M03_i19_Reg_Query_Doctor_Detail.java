/*
 * Shows a doctor's introduction page in a WebView. onCreate sets the layout and title and reads
 * the doctor code passed under "doctorID". loadDoctorPage then appends that code to the page
 * address and loads it.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.org.fennefen.phonereg.util.view.TitleBar;

/**
 * M03-i19:(醫師介紹)
 *
 */
public class M03_i19_Reg_Query_Doctor_Detail extends Activity {
    
    private WebView mWebView = null;
	private String doctorId;
    
	private void loadDoctorPage() {
		// 醫師介紹頁網址 + 醫師代碼
		String link = String.format("%s%s", "http://www.hospital.example/app/DoctorShow.aspx?DrCode=", doctorId);

        this.mWebView = (WebView) this.findViewById(R.id.wv_m03i19_doctor_info);
        WebSettings webSettings = mWebView.getSettings();
        
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // Passing true also clears the disk cache, so each visit fetches the page again instead of
        // a stored copy.
        this.mWebView.clearCache(true);
        // With a plain WebViewClient set, followed links open inside this WebView rather than in
        // an external browser.
        this.mWebView.setWebViewClient(new WebViewClient());
        this.mWebView.loadUrl(link);
		
		
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.m03_i19_qry_reg_doctor_detail);

        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.educational);
        
        // 取得傳遞值
        Bundle bundle = this.getIntent().getExtras();
        // This field must be set before loadDoctorPage, which builds its address from it.
        this.doctorId = bundle.getString("doctorID");

        // 載入醫師介紹網址
        loadDoctorPage();
        
    }
}
