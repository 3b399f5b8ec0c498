/*
 * Shows an HTML string from the "HtmlCode" extra in a zoomable, scrollable WebView and titles the
 * page by the "ReportType" extra. onCreate reads both extras, sets the second title, finds the
 * WebView and calls loadHtml, which configures the view and loads the string.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M13_I04_ExamResult extends Activity {

    private TitleBar titleBar;
    private WebView webView;
    private String reportType;
    String htmlCode = "";

    private void loadHtml(){
        final WebView control = webView;
        WebSettings settings = control.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // A wide viewport with overview mode scales the page to fit the screen width when it first
        // opens.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        control.setHorizontalScrollBarEnabled(true);
        control.setVerticalScrollBarEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        control.setWebViewClient(new WebViewClient());
        control.clearCache(true);
        control.loadDataWithBaseURL(null, htmlCode, "text/html", "utf-8", null);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.m13_i04_report_exam_result);

        titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.this_moon_health_info);

        // 取得報告查詢/會員功能之資訊
        Bundle bundle = this.getIntent().getExtras();

        htmlCode = bundle.getString("HtmlCode");
        reportType = bundle.getString("ReportType");
        // "0" shows the first report title, and any other value shows the second.
        if (reportType.equalsIgnoreCase("0")) {
            titleBar.setTitle2(getString(R.string.inspection_report_1));
        }else{
            titleBar.setTitle2(getString(R.string.inspection_report_2));
        }
        webView = (WebView) findViewById(R.id.wv_m13_i04_examResult);
        loadHtml();
    }
}
