/*
 * Shows a receive-medicine number and a QR code built from that number, the cleaned visit date and
 * the fixed suffix "01". The extras are read in onCreate, and generateCode encodes the code on a
 * worker thread at 80% of the screen width. A UI-thread Handler then dismisses the progress dialog
 * and shows the bitmap if encoding succeeded. encodeBarcode turns the ZXing bit matrix into a
 * black-and-white bitmap, and detectCharset picks the encoding hint it uses.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;

public class M10_I08_Certification extends FragmentActivity implements View.OnClickListener{
	private Bitmap qrBitmap;
	private ImageView barcodeView;
	private String receiveNo;
	private String certDate;
	private ProgressDialog progressDialog;
	private TextView receiveNoView;
	private Button backButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.m10_i08_certification);
    
    Bundle extras = this.getIntent().getExtras();
    receiveNo = extras.getString("receiveMedicineNo");
    // opdDate is passed through RegUtils.stripNonDigits before being joined into the QR content.
    certDate = RegUtils.stripNonDigits(extras.getString("opdDate"));
    receiveNoView = (TextView) findViewById(R.id.txt_m10i08_ReceiveMedicineNo);
    receiveNoView.setText(receiveNo);
    backButton = (Button) findViewById(R.id.btn_m10i08_back);
    backButton.setOnClickListener(this);
    
    barcodeView = (ImageView) findViewById(R.id.imageBarCode);
    generateCode();
  }
  
  /**
   * Each set module of the ZXing BitMatrix becomes an opaque black pixel and each unset one opaque
   * white; pixels are stored row by row at y * width + x, using the matrix's own dimensions.
   */
  private Bitmap encodeBarcode(String content, BarcodeFormat format, int imgWidth, int imgHeight) throws WriterException {
      String contentEncoding = detectCharset(content);
      Map<EncodeHintType,Object> hints = null;
      // A character-set hint is added only when detectCharset finds one; otherwise hints stays
      // null and the writer uses its default encoding.
      if (contentEncoding != null) {
        hints = new HashMap<EncodeHintType,Object>(2);
        hints.put(EncodeHintType.CHARACTER_SET, contentEncoding);
      }
      MultiFormatWriter writer = new MultiFormatWriter();
      BitMatrix result = writer.encode(content, format, imgWidth, imgHeight, hints);
      int width = result.getWidth();
      int height = result.getHeight();
      int[] pixels = new int[width * height];
      for (int y = 0; y < height; y++) {
          int offset = y * width;
          for (int x = 0; x < width; x++) {
            pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
          }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
      }

      /**
       * Returns "UTF-8" as soon as any character is above 0xFF, and null when every character fits
       * in one byte, including for empty input.
       */
      private String detectCharset(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
          if (contents.charAt(i) > 0xFF) {
            return "UTF-8";
          }
        }
        return null;
     }
      
  private void generateCode() {  	
  	progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
  	// Created on the UI thread so the image is set there; the dialog is dismissed whether or not
  	// encoding succeeded.
  	final Handler handler = new Handler() {
  		public void handleMessage(Message msg) {
  			progressDialog.dismiss();
  			if (qrBitmap != null) {
  				barcodeView.setImageBitmap(qrBitmap);
  			}
  		}
  	};
  	
      new Thread() {
          @Override
          public void run() {
			  DisplayMetrics dm = new DisplayMetrics();
			  getWindowManager().getDefaultDisplay().getMetrics(dm);  			
  			int width = dm.widthPixels;  			
  			// Example: a 1080-pixel-wide screen gives a QR size of 864 by 864.
  			int size = width * 80 / 100;
            String content = receiveNo + certDate + "01";
  			// Reset first, so a failed encode leaves null and the handler leaves the image empty.
  			qrBitmap = null;
  			try {
  				qrBitmap = encodeBarcode(content, BarcodeFormat.QR_CODE, size, size);
  			} catch (Exception e) {
  				// The exception is only printed, and the screen shows no code.
  				e.printStackTrace();
  			}
  			handler.sendEmptyMessage(0);
          }
      }.start();
  }
  
  public void onClick(View v) {
	  switch (v.getId()) {
	  case R.id.btn_m10i08_back:
		  this.finish();
		  
	  }
	  
  }

}
