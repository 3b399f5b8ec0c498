/*
 * Drives an in-app KeyboardView as the only input for a form of measurement fields, keeping the
 * system soft keyboard hidden. The caller fills editTextIds with field ids in entry order and
 * calls bindEditText for each field. keyListener then types into whichever EditText has focus, and
 * its clear and next keys walk focus backward and forward along editTextIds. Pressing next on the
 * last listed field counts an upload, relabels the upload button and opens a dialog; both of its
 * choices empty the form and return focus to the id field.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

class CustomKeyboardHelper {
		private Activity activity;
		private KeyboardView keyboardView;
		/**
		 * Field ids in the order the clear and next keys move through them; the field in the last
		 * slot is the one whose next key triggers an upload.
		 */
		public int[] editTextIds = new int[7];
		/**
		 * Uploads since the last reset, shown in the upload button label; only the dialog's
		 * negative button sets it back to 0.
		 */
		public int uploadCount = 0;
        
		public CustomKeyboardHelper(Activity activity, int kViewId, int kViewRid) {
	    	this.activity = activity;
	    	this.keyboardView = (KeyboardView)this.activity.findViewById(kViewId);	    	
	    	this.keyboardView.setKeyboard(new Keyboard(this.activity, kViewRid));		
	    	
	    	this.keyboardView.setPreviewEnabled(false);
	    	this.keyboardView.setOnKeyboardActionListener(keyListener);
	    	// Stops the system keyboard from opening by itself when the window gains focus, so
	    	// only keyboardView is shown.
	    	activity.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		}

	   
		private void onUploadClicked() {
			uploadCount++;
			// The label is updated before the dialog is built because showConfirmDialog copies the
			// button's current text onto its negative button.
			updateUploadButton();
			showConfirmDialog();
		}

		private void updateUploadButton() {
			Button button = (Button) activity.findViewById(R.id.btn_m20i01_Upload);
			button.setText(String.format("上傳(%s)", uploadCount));
		}

		private void showConfirmDialog()
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setMessage(R.string.PhysiologicalMeasurement_ConfirmMessage);    
			final Button button = (Button) activity.findViewById(R.id.btn_m20i01_Upload);
			alertDialog.setPositiveButton(activity.getResources().getString(R.string.inputNextOne), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					clearInputs();
				}
			});
			// After two uploads this button reads 上傳(2); choosing it resets the count to 0 and
			// relabels the upload button, while the positive button only clears the inputs and
			// keeps the count.
			alertDialog.setNegativeButton(button.getText(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					uploadCount = 0;
					updateUploadButton();
					clearInputs();
				}
			});
			alertDialog.create();
			alertDialog.show();
		}

		private void clearInputs() {
			((EditText)activity.findViewById(R.id.edt_m20i01_blood_temperature1)).setText("");
			((EditText)activity.findViewById(R.id.edt_m20i01_blood_temperature2)).setText("");
			((EditText)activity.findViewById(R.id.edt_m20i01_heart)).setText("");
			((EditText)activity.findViewById(R.id.edt_m20i01_body_temperature)).setText("");
			((EditText)activity.findViewById(R.id.edt_m20i01_breath)).setText("");
			((EditText)activity.findViewById(R.id.edt_m20i01_height)).setText("");
			((EditText)activity.findViewById(R.id.edt_m20i01_weight)).setText("");

			((EditText)activity.findViewById (R.id.edt_m20i01_id_num)).requestFocus();
			((EditText)activity.findViewById (R.id.edt_m20i01_id_num)).setText("");
		}

		private OnKeyboardActionListener keyListener = new OnKeyboardActionListener() {

	    	@Override public void onKey(int primaryCode, int[] keyCodes) {
	    		View focusCurrent = activity.getWindow().getCurrentFocus();
	    		// Only a focused view whose class is exactly EditText is edited; subclasses and
	    		// other views make the key do nothing.
	    		if( focusCurrent==null || focusCurrent.getClass()!=EditText.class ) return;
	    		EditText edittext = (EditText) focusCurrent;
	    		Editable editable = edittext.getText();
	    		int start = edittext.getSelectionStart();
	    		if( primaryCode==55000) { // clear key: clears the field, or moves back when empty
	    			if(!edittext.getText().toString().equals(""))
	    			{
	    				edittext.setText("");
	    			}
	    			else
	    			{
	    				// Focus goes to the entry before this one in editTextIds; on the first
	    				// entry (i is 0) it stays where it is.
	    				for(int i=0; i < editTextIds.length; i++){
	    					if(edittext.getId()==editTextIds[i])
	    					{
	    						if(i > 0)
	    						{
	    							View e = activity.findViewById (editTextIds[i-1]);
	    							if(e != null)
	    							{
	    								e.requestFocus();
	    							}
	    						}
	    					}
	    				}
	    			}
	    		} else if ( primaryCode == 55005 ) { // next key: moves forward, uploads on the last field
	    			// Matching uses edittext, captured before any focus change, so moving focus
	    			// partway through the loop never causes a second step forward.
	    			for(int i=0; i < editTextIds.length; i++){
	    				if(i < editTextIds.length - 1)
	    				{
	    					if(edittext.getId()==editTextIds[i])
	    					{
	    						View e = activity.findViewById (editTextIds[i+1]);
    							if(e != null)
    							{
    								e.requestFocus();
    							}
    						}
	    				}
	    				else
	    				{
	    					if(edittext.getId()==editTextIds[i])
	    					{
	    						onUploadClicked();
	    					}
	    				}
    				}
	    		} else {
	    			// Any other code is inserted as one character at the selection start, so a key
	    			// with code 49 inserts "1".
	    			editable.insert(start, Character.toString((char) primaryCode));
	    		}
	    	}
			@Override public void onPress(int arg0) {}
			@Override public void onRelease(int primaryCode) {}
			@Override public void onText(CharSequence text) {}
			@Override public void swipeDown() {}
			@Override public void swipeLeft() {}
			@Override public void swipeRight() {}
			@Override public void swipeUp() {}
	    };
	    
   	 	
	    public void bindEditText(int editTextId) {
	    	final EditText edittext = (EditText) activity.findViewById (editTextId);
	    	edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	    		@Override public void onFocusChange(View view, boolean getFocus) {
	    		}
	    	});
	    	
	    	edittext.setOnClickListener(new View.OnClickListener() { 
	    		@Override public void onClick(View view) { showKeyboard(view); } 
	    	});
	    	edittext.setOnTouchListener(new View.OnTouchListener() {
	    		// The input type is TYPE_NULL only while the touch is handled, so the EditText
	    		// places its cursor without summoning the system keyboard; the saved type is then
	    		// restored, and returning true consumes the event.
	    		@Override public boolean onTouch(View view, MotionEvent event) {
	    			EditText edittext = (EditText) view;
	    			int inType = edittext.getInputType();
	    			edittext.setInputType(InputType.TYPE_NULL);
	    			edittext.onTouchEvent(event);
	    			edittext.setInputType(inType);
	    			return true;
        		}
        	});
	    	
	    	edittext.setInputType(edittext.getInputType()|0x00080000);
	    }
	    
	    public void showKeyboard(View v) {
	    		keyboardView.setVisibility(View.VISIBLE);
	    		keyboardView.setEnabled(true);
	    		// "input_method" is the input method service name; hiding through v's window token
	    		// closes a system keyboard that opened anyway, and a null v skips this.
	    		if( v!=null ) ((InputMethodManager)activity.getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
	    }

	    public boolean isKeyboardVisible(){
	    	return keyboardView.getVisibility() == View.VISIBLE;
	    }

	    public void hideKeyboard() {
	    		keyboardView.setVisibility(View.GONE);
	    		keyboardView.setEnabled(false);
	    }
}
