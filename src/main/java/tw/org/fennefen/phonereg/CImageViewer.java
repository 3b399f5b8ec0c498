/*
 * Shows a web page, an image or a bundled asset in a WebView, under a loading dialog. onCreate
 * reads the "title" and "isURL" extras. When "isURL" is "Y", it loads the "URL" extra as a web
 * page, and PDF links clicked there are downloaded on a worker thread by openPdf and handed to a
 * viewer app. Otherwise a non-empty "imageFile" is wrapped in an HTML img tag that resolves
 * against the assets folder, or else the "URL" extra is loaded as an asset path. The progress
 * dialog pd is closed by page-finish callbacks, a 15-second timer thread or onDestroy, whichever
 * comes first.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.org.fennefen.phonereg.util.view.TitleBar;

public class CImageViewer extends Activity {
	// 我要呈現的網址變數
	private String sourceUrl;
	/**
	 * Only the value "Y" selects the web-page branch in onCreate.
	 */
	private String isUrl;// 是否讀取網址
	private ProgressDialog pd;

	/**
	 * Created on the UI thread, so handleMessage runs there and worker threads can close pd
	 * through it. pd is assigned in onCreate before any loading starts that could send a message.
	 */
	Handler dismissHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
		}

	};

	private WebView webView;

	/**
	 * Does network and file I/O, so it is only called from the worker thread in
	 * shouldOverrideUrlLoading. Every download goes to the same temp.pdf under external storage,
	 * replacing the previous one. Any exception returns without opening a viewer. A non-200
	 * response skips the copy but still launches the viewer on that path.
	 */
	private void openPdf(String mUrl) {
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();

		File folder = new File(extStorageDirectory + "/PDF/Temp/");

		String fullPath = extStorageDirectory + "/PDF/Temp/temp.pdf";
		if (!folder.exists()) {
			folder.mkdirs();
		}

		String urlStr = mUrl;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			if (urlConnection.getResponseCode() == 200)// success
			{

				InputStream inputStream = urlConnection.getInputStream();
				FileOutputStream fileOutputStream = new FileOutputStream(fullPath);
				byte[] buffer = new byte[1024];
				int length = 0;// 每次讀到的長度
				// read returns -1 at end of stream, so the loop copies 1024-byte chunks until
				// then.
				while ((length = inputStream.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, length);
				}
				fileOutputStream.flush();
				fileOutputStream.close();
				inputStream.close();
			}
		}
		catch (Exception e) {
			return;
		}
		final Intent intent2 = new Intent();
		intent2.setAction(android.content.Intent.ACTION_VIEW);
		intent2.setDataAndType(Uri.fromFile(new File(fullPath)), MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension("pdf"));

		// startActivity is posted to the UI thread because openPdf runs on a worker thread. A
		// failure, such as no app able to open PDFs, is reported as a toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					startActivity(intent2);
				}
				catch (Exception ex) {
					Toast.makeText(CImageViewer.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v_image_viewer);
		Bundle bundle = this.getIntent().getExtras();
		// 設定title
		new TitleBar(this).setTitle(bundle.getString("title"));
		TextView title = (TextView) findViewById(R.id.title);
		if (title != null) {
			title.setVisibility(View.INVISIBLE);
		}
		// URL
		webView = (WebView) findViewById(R.id.mybrowser);
		WebSettings settings = webView.getSettings();
		// Zoom plus wide-viewport overview mode let a page wider than the screen open scaled to
		// fit, with pinch zoom available.
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// This client only closes the dialog. In the "isURL" = "Y" branch it is replaced by a
		// client that also logs errors and intercepts links.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				dismissHandler.sendEmptyMessage(0);
				super.onPageFinished(view, url);
			}
		});

		pd = ProgressDialog.show(this, "", getString(R.string.loading), true);

		isUrl = bundle.getString("isURL");
		// The "isURL" extra must be present; a missing value makes this equals call throw.
		if (isUrl.equals("Y")) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					dismissHandler.sendEmptyMessage(0);
					super.onPageFinished(view, url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					Log.v("onReceivedError_f", description);
				}

				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError rerror) {
					super.onReceivedError(view, request, rerror);
					Log.v("onReceivedError", rerror.toString());
				}

				@Override
				public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
					super.onReceivedHttpError(view, request, errorResponse);
					Log.v("onReceivedHttpError", errorResponse.toString());
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					super.onReceivedSslError(view, handler, error);
					Log.v("onReceivedSslError", error.toString());
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Always returns true, so the WebView never navigates on its own. PDF links go
					// to openPdf on a new thread, and every other link is loaded again through
					// loadUrl.
					if (url.endsWith(".pdf")) {
						final String pdfUrl = url;
						// the download runs off the main thread
						new Thread() {
							@Override
							public void run() {
								try {
									openPdf(pdfUrl);
								}
								catch (Exception e) {
									System.out.println(e);
								}
							}
						}.start();
					} else {
						view.loadUrl(url);
					}
					return true;
				}
			});
			sourceUrl = bundle.getString("URL");
			webView.loadUrl(sourceUrl);
		} else if (!bundle.getString("imageFile").equals("")) {
			sourceUrl = bundle.getString("imageFile");
			webView.loadDataWithBaseURL("file:///android_asset/", "<body style=\"margin:0;padding:0;border:0;\">"
					+ "<img width=\"100%\" src='" + TextUtils.htmlEncode(sourceUrl) + "' /></body>", "text/html", "utf-8", null);
		} else {
			sourceUrl = bundle.getString("URL");
			// Fallback: the "URL" extra is read as a path relative to the assets folder.
			webView.loadUrl("file:///android_asset/" + sourceUrl);
		}

		// Closes the dialog after 15 one-second sleeps even if no page-finish callback ever
		// arrives.
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					for (int i = 0; i < 15; i++) {
						sleep(1000);
					}
				}
				catch (Exception o) {
					o.printStackTrace();
				}
				dismissHandler.sendEmptyMessage(0);
			}

		};
		thread.start();
	}

	@Override
	protected void onDestroy() {
		// a later dismiss from the timer then finds the dialog already closed
		pd.dismiss();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		new TitleBar(this).layoutTitle();
	}
}
