/*
 * Lets the user enter an identity (ID type, ID number, birthday) and switch individual push-notice
 * items on or off, then sends that choice to the server. onCreate reads any saved account into
 * pushSetting before initViews, because initViews uses it to prefill the inputs and to choose how
 * loadPushList queries. Network calls run on worker threads that store their results in shared
 * fields (pushSettings, saveSucceeded, apiClient) and post message 0 (list loaded) or 1 (save
 * done) to the handler on the UI thread. The adapter edits the same pushSettings list, so the
 * toggles are what toJson later serializes.
 */
package tw.org.fennefen.phonereg.M21;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.List;

import simonvt.net.holopicker.OnPickListener;
import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;
import tw.org.fennefen.phonereg.PushNoticeClient;
import tw.org.fennefen.phonereg.M21.beans.ContactDetail;
import tw.org.fennefen.phonereg.M21.beans.ContactRecord;
import tw.org.fennefen.phonereg.util.callback.AppPreferences;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;
import tw.org.fennefen.phonereg.util.view.ActionButton;

public class M21_i01_PushNotification extends ActivityParent {
    private ActionButton actionButton;
    private TitleBar titleBar;
    private Spinner idTypeSpinner;
    /**
     * Starting ID type; setupIdTypeSpinner and the spinner listener replace it with the id of the
     * selected entry.
     */
    private int idType = 2;
    private EditText idNumberInput;
    private Button birthdayButton;
    private String birthday;
    private List<ContactRecord> pushSettings;
    private PushNoticeClient apiClient;
    private ProgressDialog progressDialog;
    private DialogHelper requester;
    private ListView pushList;
    private ContactDetail pushSetting;
    private String json = "";
    /**
     * Written by the save worker thread and read by the handler once message 1 arrives.
     */
    private boolean saveSucceeded = false;

    private void startScan() {
        try {
            // pushSetting stays null when nothing is saved or the read throws; initViews then
            // loads the list without identity parameters.
            pushSetting = AppPreferences.getInstance(activityContext).getPushAccount();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void initViews() {
        requester = new DialogHelper(activityContext);

        // 證件類別
        idTypeSpinner = (Spinner)findViewById(R.id.s_idType);
        if (idTypeSpinner != null) {
            // The value returned here seeds idType before the user touches the spinner.
            idType = RegUtils.setupIdTypeSpinner(idTypeSpinner, this);
            idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String[] idTypesID = getResources().getStringArray(R.array.idTypes_id);
                    if (idTypesID != null) {
                        // Maps the spinner position to the matching entry of R.array.idTypes_id,
                        // so the first position yields the first entry parsed as an int.
                        idType = Integer.valueOf(idTypesID[idTypeSpinner.getSelectedItemPosition()]);
                    }
                    android.util.Log.v("tag ", "position = " + String.valueOf(position));
                    android.util.Log.v("tag ", "idType = " + String.valueOf(idType));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // ID Number
        idNumberInput = (EditText)findViewById(R.id.ed_idNumber);
        // Typed ID numbers are capped at 10 characters and shown in upper case.
        idNumberInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10), new InputFilter.AllCaps()});

        // 出生年月日
        birthdayButton = (Button)findViewById(R.id.btnBirthday);
        if (birthdayButton != null) {
            birthdayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBirthdayPicker();
                }
            });
        }

        pushList = (ListView)findViewById(R.id.push_list);

        // The title-bar button saves the settings.
        actionButton = new ActionButton(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSetting();
            }
        }, R.drawable.save_button_background);



        titleBar = new TitleBar(this);
        titleBar.setTitle2(R.string.NoticesList, actionButton);

        // With no saved account the list is fetched with null parameters; otherwise the form is
        // filled from the saved values first.
        if (pushSetting == null) {
            loadPushList(true);
        } else {
            try {
                // Stored ID types are turned back into a zero-based spinner position, e.g. a
                // stored "2" selects position 1.
                idTypeSpinner.setSelection(Integer.valueOf(pushSetting.getSecond()) - 1);
                idNumberInput.setText(pushSetting.getFirst());
                birthday = pushSetting.getThird();
                // The stored birthday is in yyyy-MM-dd form and the button shows it as yyyy/MM/dd.
                // Any exception here is swallowed, so the form may be only partly filled.
                birthdayButton.setText(RegUtils.reformatDateWithWeekday(activityContext, pushSetting.getThird(), "yyyy-MM-dd", "yyyy/MM/dd", 99));
            } catch (Exception ex) {

            }
            // Queries with the saved identity so the returned items reflect that account's current
            // settings.
            loadPushList(false);
        }

    }

    private void loadPushList(final boolean noSetting) {
        // The handler dismisses this dialog when the worker posts its message.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        apiClient = new PushNoticeClient();

        // Runs the query off the UI thread; the result goes into the pushSettings field and
        // message 0 hands control back to the handler.
        new Thread() {
            @Override
            public void run() {
                if (noSetting) {
                    pushSettings = apiClient.queryPushItems(null, null, null);
                } else {
                    pushSettings = apiClient.queryPushItems(pushSetting.getFirst(), pushSetting.getSecond(), pushSetting.getThird());
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    private String toJson() {

        // Serializes the whole list, including any toggles the adapter has written into it.
        String results = new Gson().toJson(pushSettings);

        return results;
    }

    /**
     * On success, replaces pushSetting with a new ContactDetail built from the current inputs;
     * saveSetting later persists that object.
     */
    private boolean validateInput() {
        String idNumber = idNumberInput.getText().toString().trim();

        // Whitespace-only input counts as empty once trimmed; the field's hint is shown as the
        // message.
        if (idNumber == null || idNumber.equals("")) {
            idNumberInput.requestFocus();
            Toast.makeText(activityContext, idNumberInput.getHint(), Toast.LENGTH_SHORT).show();
            return false;
        }


        // birthday is set only by the date picker or from the saved account.
        if (birthday == null || birthday.equals("")) {
            Toast.makeText(activityContext, birthdayButton.getHint(), Toast.LENGTH_SHORT).show();
            return false;
        }

        pushSetting = new ContactDetail();
        pushSetting.setFirst(idNumber);
        pushSetting.setSecond(String.valueOf(idType));
        pushSetting.setThird(birthday);


        return true;
    }

    private void saveSetting() {
        if (!validateInput()) {
            return;
        }

        if (pushSetting == null) {
            return;
        }

        //進行json處理
        json = "";
        // If serialization throws, json stays empty and the check below stops the save.
        try {
            json = toJson();
        } catch (Exception ex) {
            Toast.makeText(activityContext, ex.toString(), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }

        if (json == null || json.equals("")) {
            return;
        }

        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

        apiClient = new PushNoticeClient();
        new Thread() {
            @Override
            public void run() {
                // Sends the identity, the push token that the Firebase services stored in the
                // preferences, and the item JSON; the result is kept for the handler.
                saveSucceeded = apiClient.sendPushNotice(idNumberInput.getText().toString().trim(), String.valueOf(idType), birthday, "", AppPreferences.getInstance(activityContext).getDeviceToken(), json);
                handler.sendEmptyMessage(1);
            }
        }.start();


    }

    /**
     * Created on the UI thread with the activity, so messages posted from the worker threads are
     * handled there.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The dialog is closed first for both message kinds.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            switch (msg.what) {
                case 0:
                    // An empty errorCode means the call succeeded; an empty or null list is then
                    // reported with the "Err08" message.
                    if (apiClient.errorCode == null || apiClient.errorCode.equals("")) {
                        if (pushSettings == null || pushSettings.size() == 0) {
                            requester.showText(RegUtils.translateErrorMessage(activityContext, "Err08", ""), null);
                        } else {
                            updateList();
                        }
                    } else {
                        requester.showText(RegUtils.translateErrorMessage(getApplicationContext(), apiClient.errorCode, apiClient.errorMessage), null);
                    }
                    break;
                case 1:
                    if (apiClient.errorCode == null || apiClient.errorCode.equals("")) {
                        if (!saveSucceeded) {
                            Toast.makeText(activityContext, getString(R.string.PushSetting_Msg_Setting_Fail), Toast.LENGTH_SHORT).show();
                        } else {
                            // The account is saved only after a successful send, so the next
                            // launch prefills and queries with it.
                            AppPreferences.getInstance(activityContext).savePushAccount(pushSetting);
                            Toast.makeText(activityContext, getString(R.string.PushSetting_Msg_Setting_Success), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        requester.showText(RegUtils.translateErrorMessage(getApplicationContext(), apiClient.errorCode, apiClient.errorMessage), null);
                    }
                    break;
            }
        }
    };

    private void updateList() {
        if (pushList != null) {
            // The adapter receives the same list instance, so its toggle changes are visible to
            // toJson.
            pushList.setAdapter(new PushItemAdapter(this, pushSettings));
        }

    }

    private void showBirthdayPicker() {
        String previousBirthday = "";
        if (birthday != null) {
            // Separators are removed before the picker gets the date, e.g. "2000-01-31" becomes
            // "20000131".
            previousBirthday = birthday.replace("-","").replace("/", "");
        }

        RegUtils.PickerDialogs.showDatePicker(this, previousBirthday, new OnPickListener() {
            @Override
            public void onPick(int pickerId, int which, String selectedDate) {
                if (selectedDate != null && !selectedDate.equals("")) {
                    // The picker returns yyyy/MM/dd; birthday is stored as yyyy-MM-dd while the
                    // button shows the picker's form.
                    birthday = RegUtils.reformatDateWithWeekday(activityContext, selectedDate, "yyyy/MM/dd", "yyyy-MM-dd", 99);
                    birthdayButton.setText(selectedDate);

                    android.util.Log.d("tag", selectedDate);
                }
            }
        });
    }

    /* Overrides */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m21_i01_push_notification);

        // Must come before initViews, which branches on pushSetting.
        startScan();

        try {
            // Any exception during view setup is shown as a toast instead of stopping the screen.
            initViews();
        } catch (Exception ex) {
            Toast.makeText(activityContext, ex.toString(), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }

    }
}
