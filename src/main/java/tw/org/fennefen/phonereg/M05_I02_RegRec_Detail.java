/*
 * Reuses the registration query detail screen for a locally saved record and relabels its confirm
 * button. Pressing confirm opens the registration screen with the current bundle. When that screen
 * returns RESULT_OK for request code 1, its errMsg extra is shown in a dialog; if errMsg is empty,
 * a translated Err05 message is shown instead.
 */
package tw.org.fennefen.phonereg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M05_I02_RegRec_Detail extends M04_i25_Reg_Query_Detail
	implements OnClickListener {
	
	/** 開啟掛號畫面時所用的 requestCode */
	private final int requestCode = 1;
	
	/** 掛號畫面回傳結果時顯示訊息 */
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// 掛號畫面正常結束時
		if(arg1 == RESULT_OK && arg0 == requestCode){
			// 取回回傳的錯誤訊息
			String message = arg2.getExtras().getString("errMsg");
			// 如果确实有抓到讯息
			if(!"".equals(message)){
				new DialogHelper(activityContext).showText(message);
			}
			// 沒有訊息則顯示 Err05 的錯誤訊息
			else {
				new DialogHelper(activityContext).showText(
					RegUtils.translateErrorMessage(activityContext, "Err05", "")
				);
			}
		}
	}
	
	/**
	 * 按下確認鈕時開啟掛號畫面
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.btn_m04i25_ok) {
			Intent intent = new Intent(activityContext, M03_I16_Reg_Register.class);
			// divName is also stored under the divCName key before the bundle is passed on.
			bundle.putString("divCName", bundle.getString("divName"));
			bundle.putString("roomCode", bundle.getString("roomCode"));
			intent.putExtras(bundle);
			startActivityForResult(intent, requestCode);
		}
		else super.onClick(view);
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// 變更確認按鈕的文字
		btnOk.setText(R.string.registered);
	}
}
