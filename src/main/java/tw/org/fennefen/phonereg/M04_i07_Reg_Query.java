/*
 * Login screen for looking up registrations. The user enters an ID number and birthday, either by
 * typing and picking or from a chosen family member, and marks the visit as first visit or
 * revisit. Every button click goes through onClick, which dispatches by view ID. The query step
 * checks both fields, saves them to the "USERDATA" preferences and starts M04_i24_Reg_Query_List
 * with the hospital values received in onCreate. The birthday and firstVisit fields are shared
 * state: the listener, picker and toggle methods write them, and the query step reads them.
 */
package tw.org.fennefen.phonereg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import simonvt.net.holopicker.OnPickListener;
import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;
import tw.org.fennefen.phonereg.util.callback.FamilyCallback;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

/**
 * M04-i07:(看診查詢登入)
 * 
 */
public class M04_i07_Reg_Query extends ActivityParent implements
        View.OnClickListener {

    private Button birthdayButton;
    private Button firstButton;
    private Button revisitButton;
    private Button queryButton;
    private EditText idInput;
    private String birthday;
    private String hospitalId;
    private String hospitalName;
    private String firstVisit;

    /**
     * Callback given to the inherited family-member selector. A null item is ignored; otherwise
     * the member's ID goes into the input and the member's birthday into the birthday field.
     */
    FamilyCallback hospitalListener = new FamilyCallback() {
        @Override
        public void onItemSelected(FamilyMember item, int position) {
            if (item == null) {
                return;
            }

            // selectedIndex and familyButton are inherited from ActivityParent and record the
            // choice there.
            selectedIndex = position;
            familyButton.setText(item.name);

            String id = item.idNumber;
            birthday = item.birthday;

            idInput.setText(id);

            // An empty or null member birthday leaves the button text unchanged, but the field is
            // still overwritten with that value.
            if (birthday != null && !birthday.equals("")) {
                birthdayButton.setText(RegUtils
                        .formatDateWithWeekday(getApplicationContext(), birthday,
                                "yyyy/MM/dd", 99));
            }
        }
    };

    private void startScan() {
        String id = idInput.getText().toString().trim();
        // Each failed check shows a message and returns before anything is saved or started.
        if (id.length() == 0) {
            DialogHelper dialogHelper = new DialogHelper(activityContext);
            dialogHelper.showMessage(R.string.PleaseInputID);
            return;
        }

        // The check reads the birthday field, the value saved and sent below.
        String birthday = this.birthday == null ? "" : this.birthday.trim();
        if (birthday.length() == 0) {
            DialogHelper dialogHelper = new DialogHelper(activityContext);
            dialogHelper.showMessage(R.string.PleaseInputBirthday);
            return;
        }
        
        // The ID and birthday are written to preferences before navigating, and commit writes them
        // synchronously.
        SharedPreferences.Editor editor = this.getSharedPreferences("USERDATA",
        		MODE_PRIVATE).edit();
        editor.putString("IDNumber", idInput.getText().toString());
        editor.putString("Birthday", this.birthday);
        editor.commit();

        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        bundle.putString("IDNumber", idInput.getText().toString());
        bundle.putString("Birthday", this.birthday);
        // The value is "Y" or "N", as set by the two toggle methods, and starts as "N" from
        // onCreate.
        bundle.putString("strisFirst", firstVisit);
        bundle.putString("reload", "N");

        Intent mIntent = new Intent(this, M04_i24_Reg_Query_List.class);
        mIntent.putExtras(bundle);
        startActivity(mIntent);
    }

    private void showBirthdayPicker() {
        RegUtils.PickerDialogs.showDatePicker(this, birthday,
                new OnPickListener() {
                    @Override
                    public void onPick(int pickerId, int which,
                            String date) {
                        if (date == null || date.equals("")) {
                            return;
                        }

                        // The field keeps the RegUtils result while the button shows the picked
                        // text as given, so the shown and stored values can differ in form.
                        birthday = RegUtils
                                .reformatDateWithWeekday(M04_i07_Reg_Query.this,
                                        date, "yyyy/MM/dd", "yyyyMMdd", 99);
                        birthdayButton.setText(date);
                    }
                });
    }

    /**
     * Gives the first-visit button the active drawable and the revisit button the disabled one.
     * selectRevisit swaps these, and the two methods set firstVisit to opposite values.
     */
    private void selectFirstVisit() {
        firstButton.setBackgroundResource(R.drawable.img_btn_reload);
        revisitButton
                .setBackgroundResource(R.drawable.img_btn_disabled_light_blue);
        firstVisit = "Y";
    }

    private void selectRevisit() {
        firstButton
                .setBackgroundResource(R.drawable.img_btn_disabled_light_blue);
        revisitButton.setBackgroundResource(R.drawable.img_btn_reload);
        firstVisit = "N";
    }

    @Override
    public void onClick(View v) {
        // IDs not listed here fall through with no action.
        switch (v.getId()) {
        case R.id.btn_m04i07_reg_first:
            selectFirstVisit();
            break;

        case R.id.btn_m04i17_reg:
            selectRevisit();
            break;

        case R.id.btn_m04i07_Birthday:
            showBirthdayPicker();
            break;

        case R.id.btn_m04i07_query:
            startScan();
            break;
        }
    }    
    
            // 掛號查詢登入
            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.m04_i07_qry_regiter);

                TitleBar titleBar = new TitleBar(this);
                titleBar.setTitle(R.string.qry_register_cancel);

                Bundle bundle = this.getIntent().getExtras();
                // Because it starts empty, the birthday check in startScan fails until a date is
                // picked or a family member supplies one.
                this.birthday = "";
                this.hospitalId = bundle.getString("hospital");
                this.hospitalName = bundle.getString("hospitalName");

                birthdayButton = (Button) this.findViewById(R.id.btn_m04i07_Birthday);
                queryButton = (Button) this.findViewById(R.id.btn_m04i07_query);
                birthdayButton.setOnClickListener(this);
                queryButton.setOnClickListener(this);
                firstButton = (Button) this.findViewById(R.id.btn_m04i07_reg_first);
                revisitButton = (Button) this.findViewById(R.id.btn_m04i17_reg);
                firstButton.setOnClickListener(this);
                revisitButton.setOnClickListener(this);

                idInput = (EditText) findViewById(R.id.edt_m04i07_id_num);
                this.firstVisit = "N";
                // This runs last, after idInput and birthdayButton are bound, because
                // hospitalListener writes to both.
                setupFamilyButton(hospitalId, hospitalListener);    
            }
}
