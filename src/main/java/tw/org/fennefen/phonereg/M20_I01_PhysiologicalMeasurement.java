/*
 * Screen for entering seven numeric readings plus an ID number. The readings are typed on a custom
 * on-screen keyboard managed by CustomKeyboardHelper. Each reading field is bound to that helper
 * and gets a focus listener. The listener zero-pads or reformats the field's text when it loses
 * focus, and shows or hides the keyboard. The upload button checks that every field is filled,
 * asking for confirmation if any is empty. In both cases it then resets the shared upload counter
 * to 0 and rewrites the button label. Back closes the custom keyboard before it closes the screen.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class M20_I01_PhysiologicalMeasurement extends Activity implements View.OnClickListener {

    /**********************************************************************************************/
    // Member Fields
    CustomKeyboardHelper keyboard;
    private Button backButton;
    private Button uploadButton;
    /**
     * The only field not bound to the custom keyboard and not reformatted on focus loss.
     */
    private EditText idNumEdit;
    private EditText bloodTemp1Edit;
    private EditText bloodTemp2Edit;
    private EditText heartEdit;
    private EditText bodyTempEdit;
    private EditText breathEdit;
    private EditText heightEdit;
    private EditText weightEdit;
    // Count shown on the upload button
    public int uploadCount = 0;

    /**********************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first so the findViewById calls below can resolve this layout's views.
        setContentView(R.layout.m20_i01_physiological_measurement);

        // Setup Custom Keyboard Helper
        // 處理按鈕事件及初步功能由Helper類別處理
        keyboard = new CustomKeyboardHelper(this, R.id.keyboardview, R.xml.hexkbd);
        // 設定本表輸入方塊元件編號
        keyboard.editTextIds[0] = R.id.edt_m20i01_blood_temperature1;
        keyboard.editTextIds[1] = R.id.edt_m20i01_blood_temperature2;
        keyboard.editTextIds[2] = R.id.edt_m20i01_heart;
        keyboard.editTextIds[3] = R.id.edt_m20i01_body_temperature;
        keyboard.editTextIds[4] = R.id.edt_m20i01_breath;
        keyboard.editTextIds[5] = R.id.edt_m20i01_height;
        keyboard.editTextIds[6] = R.id.edt_m20i01_weight;

        // Setup Components
        backButton = findViewById(R.id.btn_m20i01_back);
        uploadButton = findViewById(R.id.btn_m20i01_Upload);
        idNumEdit = findViewById(R.id.edt_m20i01_id_num);
        bloodTemp1Edit = findViewById(R.id.edt_m20i01_blood_temperature1);
        bloodTemp2Edit = findViewById(R.id.edt_m20i01_blood_temperature2);
        heartEdit = findViewById(R.id.edt_m20i01_heart);
        bodyTempEdit = findViewById(R.id.edt_m20i01_body_temperature);
        breathEdit = findViewById(R.id.edt_m20i01_breath);
        heightEdit = findViewById(R.id.edt_m20i01_height);
        weightEdit = findViewById(R.id.edt_m20i01_weight);

        idNumEdit.setFocusableInTouchMode(true);

        // Add onClick Listeners
        backButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);

        // Add editText handler for keyboard
        // 為每個輸入方塊元件設定處理程式，參數為元件 ID
        keyboard.bindEditText(R.id.edt_m20i01_blood_temperature1);
        keyboard.bindEditText(R.id.edt_m20i01_blood_temperature2);
        keyboard.bindEditText(R.id.edt_m20i01_heart);
        keyboard.bindEditText(R.id.edt_m20i01_body_temperature);
        keyboard.bindEditText(R.id.edt_m20i01_breath);
        keyboard.bindEditText(R.id.edt_m20i01_height);
        keyboard.bindEditText(R.id.edt_m20i01_weight);

        // Installs the listeners that normalise each reading when it loses focus and drive the
        // custom keyboard.
        setupFocusListeners();
    }

    /**********************************************************************************************/
    // Button click handler
    @Override
    public void onClick(View view) {
        // Only the two buttons are handled; any other id is ignored.
        switch (view.getId()) {
            // 返回
            case R.id.btn_m20i01_back:
                finish();
                break;
            // 上傳
            case R.id.btn_m20i01_Upload:
                validateAndUpload();
                break;
        }
    }

    /**********************************************************************************************/
    // Helper Subroutines
    private String padNumber(int padLength, String input) {
        String formatStr = "%0" + padLength + "d";
        int num;
        if (!input.equalsIgnoreCase("")) {
            int cutIndex;
            if (input.length() < padLength)
                cutIndex = input.length();
            else
                cutIndex = padLength;
            num = Integer.parseInt(input.substring(0, cutIndex));
        } else
            num = 0;
        return String.format(formatStr, num);
    }

    /**********************************************************************************************/
    private String formatDecimal(String input, int prePoint, int postPoint) {
        String fmt1 = "%0" + prePoint + "d";
        String fmt2 = "%0" + postPoint + "d";

        String num1;
        String num2;
        String tmp;
        int tmp1;

        input = input.replace(".", "");
        if (!input.equalsIgnoreCase("")) {
            // The whole digit string is parsed, so input beyond int range, such as eleven digits,
            // throws NumberFormatException even though only a prefix is kept below.
            tmp1 = Integer.parseInt(input);
        } else {
            tmp1 = 0;
        }

        // Short input is all integer part: "7" with prePoint 2 becomes "07", and the fraction
        // becomes postPoint zeros.
        if (input.length() <= prePoint) {
            num1 = String.format(fmt1, tmp1);
            num2 = String.format(fmt2, 0);
        } else {
            num1 = String.format(fmt1, Integer.parseInt(input.substring(0, prePoint)));
            // The appended 17 zeros right-pad the fraction so substring(0, postPoint) stays in
            // range for postPoint up to 18. Extra digits are cut, not rounded: "3657" with (2, 1)
            // gives "36.5", and "365" with (2, 2) gives "36.50".
            tmp = input.substring(prePoint, input.length()) + "00000000000000000";
            num2 = tmp.substring(0, postPoint);
        }
        return String.format("%s.%s", num1, num2);
    }

    /**********************************************************************************************/
    private void validateAndUpload() {

        // Every field, the ID included, must be non-empty to skip the prompt. A reading field that
        // has lost focus once was already padded (an empty one to zeros), so in practice only
        // untouched reading fields or the ID field can be empty here.
        if (idNumEdit.getText().toString().equalsIgnoreCase("") ||
                bloodTemp1Edit.getText().toString().equalsIgnoreCase("") ||
                bloodTemp2Edit.getText().toString().equalsIgnoreCase("") ||
                heartEdit.getText().toString().equalsIgnoreCase("") ||
                bodyTempEdit.getText().toString().equalsIgnoreCase("") ||
                breathEdit.getText().toString().equalsIgnoreCase("") ||
                heightEdit.getText().toString().equalsIgnoreCase("") ||
                weightEdit.getText().toString().equalsIgnoreCase("")) {
            // Throw an alert box to inform user of empty fields
            showConfirmDialog();
        } else {
            // Both branches end the same way: the activity's count and the helper's count are set
            // to 0 together and the label is refreshed. Nothing else happens on this path.
            uploadCount = keyboard.uploadCount = 0;
            updateUploadButton();
        }
    }

    /**********************************************************************************************/
    private void showConfirmDialog() {
        // Asks whether to go on despite empty fields. "Yes" does the same reset as a complete
        // form, and "no" only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.PhysiologicalMeasurement_UploadMessage);
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int dialogID) {
                uploadCount = keyboard.uploadCount = 0;
                updateUploadButton();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int dialogID) {

            }
        });
        builder.create();
        builder.show();
    }

    /**********************************************************************************************/
    private void updateUploadButton() {
        // Label carries the count, e.g. 上傳(0) right after a reset.
        String sUploadButtonText = String.format("上傳(%s)", uploadCount);
        uploadButton.setText(sUploadButtonText);
    }

    /**********************************************************************************************/
    /**
     * Focus Change Listeners to pad-0 to specified length
     */
    void setupFocusListeners() {

        // All seven listeners share one pattern: normalise the text on focus loss, then show the
        // custom keyboard for the field gaining focus or hide it for the one losing it. The blood
        // temperature fields, heart, height and weight keep 3 digits, breath keeps 2, and body
        // temperature uses two digits, a point and one digit.
        bloodTemp1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Inside the callback the field's own hasFocus() matches the hasFocus argument, so
                // this runs only on focus loss. The padding, e.g. "98" to "098", is written before
                // the keyboard is hidden.
                if (!bloodTemp1Edit.hasFocus()) {
                    bloodTemp1Edit.setText(padNumber(3, bloodTemp1Edit.getText().toString()));
                }

                if (hasFocus) {
                    keyboard.showKeyboard(v);
                } else {
                    keyboard.hideKeyboard();
                }
            }
        });

        bloodTemp2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!bloodTemp2Edit.hasFocus()) {
                    bloodTemp2Edit.setText(padNumber(3, bloodTemp2Edit.getText().toString()));
                }

                if (hasFocus) {
                    keyboard.showKeyboard(v);
                } else {
                    keyboard.hideKeyboard();
                }
            }
        });

        heartEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!heartEdit.hasFocus()) {
                    heartEdit.setText(padNumber(3, heartEdit.getText().toString()));
                }

                if (hasFocus) {
                    keyboard.showKeyboard(v);
                } else {
                    keyboard.hideKeyboard();
                }
            }
        });

        bodyTempEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!bodyTempEdit.hasFocus()) {
                    // Typed "365" or "36.5" both end up as "36.5". Typed "37" becomes "37.0".
                    bodyTempEdit.setText(formatDecimal(bodyTempEdit.getText().toString(), 2, 1));
                }

                if (hasFocus) {
                    keyboard.showKeyboard(v);
                } else {
                    keyboard.hideKeyboard();
                }
            }
        });

        breathEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!breathEdit.hasFocus()) {
                    // The only two-digit field: "8" becomes "08" and "123" is cut to "12".
                    breathEdit.setText(padNumber(2, breathEdit.getText().toString()));
                }

                if (hasFocus) {
                    keyboard.showKeyboard(v);
                } else {
                    keyboard.hideKeyboard();
                }
            }
        });

        heightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!heightEdit.hasFocus()) {
                    heightEdit.setText(padNumber(3, heightEdit.getText().toString()));
                }

                if (hasFocus) {
                    keyboard.showKeyboard(v);
                } else {
                    keyboard.hideKeyboard();
                }
            }
        });

        weightEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!weightEdit.hasFocus()) {
                    weightEdit.setText(padNumber(3, weightEdit.getText().toString()));
                }

                if (hasFocus) {
                    keyboard.showKeyboard(v);
                } else {
                    keyboard.hideKeyboard();
                }
            }
        });

    }

    /**********************************************************************************************/
    @Override
    public void onBackPressed() {
        // A first back press with the custom keyboard visible only hides it; the screen finishes
        // only when no keyboard is showing.
        if (keyboard.isKeyboardVisible())
            keyboard.hideKeyboard();
        else
            finish();
    }

    /**********************************************************************************************/

}
