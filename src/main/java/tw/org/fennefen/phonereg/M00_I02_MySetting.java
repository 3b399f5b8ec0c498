/*
 * Lets the user choose a main hospital, a display language and two on/off options, all kept in the
 * private "USERDATA" preferences, and lets the user wipe saved registration records. onCreate
 * opens the Hospital_User.db database, reads the stored values and fills both spinners and
 * toggles. The language spinner's listener writes the choice, applies it through startScan and
 * reopens the screen when the value changes. Back and the title button both run saveSettings,
 * which commits the hospital and toggle values. Once the confirmation dialog is tapped,
 * saveSettings finishes this screen and opens M01_I03_Hospital_Main. The database stays open for
 * the activity's life and is closed in onDestroy.
 */
package tw.org.fennefen.phonereg;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.Locale;

import tw.org.fennefen.phonereg.paymentActive.M11_I02_My_Family_List;
import tw.org.fennefen.phonereg.util.view.ActionButton;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

/**
 * M00_I02_MySetting .java
 * <p/>
 * 系統設定
 */
public class M00_I02_MySetting extends ActivityParent implements
        View.OnClickListener {
    private Spinner hospitalSpinner;
    /**
     * Parallel to hospitalNames by index: the spinner shows the names, and its selected position
     * picks the id that gets stored.
     */
    private String[] hospitalIds;
    private String[] hospitalNames;
    private Spinner languageSpinner;
    /**
     * Country code read from "regLangLocate"; the language listener keeps it as the previous value
     * to decide whether the screen must be reopened.
     */
    private String languageLocale;

    private LinearLayout familyEditLayout;

    private ToggleButton autoSaveToggle;
    private ToggleButton autoNotifyToggle;
    private Button deleteAllButton;
    private DialogHelper messageDialog;

    /**
     * Hospital id stored under "hospitalID"; used only to preselect the hospital spinner.
     */
    private String savedHospitalId;
    private String autoSaveValue;
    private String autoNotifyValue;

    private String hospitalId;
    private String hospitalName;

    SharedPreferences preferences;
    private SQLiteDatabase database;

    /**
     * Reads "regLangLocate", falling back to the device's country, and sets the resource
     * configuration to Locale.CHINA when the value is "CN" in any letter case, else Locale.TAIWAN.
     * For example, a stored "cn" gives zh-CN resources and "US" gives zh-TW. Views already
     * inflated keep their text, which is why the language listener reopens the activity after
     * calling this.
     */
    private void startScan() {// 判斷語言
        preferences = getSharedPreferences("USERDATA",
                MODE_PRIVATE);

        autoSaveValue = preferences.getString("regAutoSave", "");
        languageLocale = "";

        languageLocale = preferences.getString("regLangLocate",
                Locale.getDefault().getCountry());

        Resources resource = getResources();
        Configuration config = resource.getConfiguration();
        DisplayMetrics dm = resource.getDisplayMetrics();
        config.locale = languageLocale.equalsIgnoreCase("CN") ? Locale.CHINA
                : Locale.TAIWAN;
        resource.updateConfiguration(config, dm);
    }

    /**
     * Needs a network connection: without one it shows the "Err01" error dialog and stays here.
     * Otherwise it opens the family list with "fun" set to "edit" and passes on the hospital id
     * and name this screen was started with.
     */
    private void openFamilyList() {
        if (!RegUtils.isNetworkAvailable(getApplicationContext())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            RegUtils.showErrorDialog(getApplicationContext(), "Err01", "",
                    dialog);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("hospital", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        bundle.putString("fun", "edit");
        Intent intent = new Intent(this, M11_I02_My_Family_List.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Only the positive button, wired to deleteListener, runs deleteAllRecords; no handler is
     * given for the other choice.
     */
    private void confirmDelete() {
        messageDialog.showMessageWithButtons(
                R.string.delete_warning,
                this.deleteListener,
                null
        );
    }

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteAllRecords();
        }
    };

    /**
     * Removes every row of REG_RECORD, with no filter, from the database opened in onCreate, then
     * reports completion.
     */
    private void deleteAllRecords() {
        database.execSQL("DELETE FROM REG_RECORD ");
        messageDialog.showMessage(R.string.delete_data);
    }

    /**
     * Stores the hospital id at the spinner's position and the toggles as "Y" or "N". commit
     * writes the values before the dialog appears. The screen closes only when the user taps the
     * dialog, which finishes this activity and starts M01_I03_Hospital_Main.
     */
    private void saveSettings() {
        hospitalIds = getResources().getStringArray(R.array.hospital_id);
        hospitalNames = getResources().getStringArray(R.array.hospital_name);

        SharedPreferences sharedPreferences = getSharedPreferences("USERDATA",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(
                "hospitalID",
                hospitalIds[hospitalSpinner.getSelectedItemPosition()]
        );
        editor.putString(
                "regAutoSave",
                autoSaveToggle.isChecked() ? "Y" : "N"
        );
        editor.putString(
                "AutoNotify",
                autoNotifyToggle.isChecked() ? "Y" : "N"
        );
        editor.commit();
        messageDialog.showMessage(R.string.SaveComplete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle budle = new Bundle();
                budle.putString("hospital", hospitalIds[hospitalSpinner
                        .getSelectedItemPosition()]);
                Intent intent = new Intent(M00_I02_MySetting.this,
                        M01_I03_Hospital_Main.class);
                budle.putString("hospital", hospitalId);
                budle.putString("hospitalName", hospitalName);
                intent.putExtras(budle);
                finish();
                M00_I02_MySetting.this.startActivity(intent);
            }
        });
    }

    /**
     * Back does not close the screen directly; like the title button, it goes through
     * saveSettings, so leaving this way always stores the settings first.
     */
    @Override
    public void onBackPressed() {
        saveSettings();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.btn_m00i02_delete_all:
                confirmDelete();
                break;
            case R.id.ll_family_edit:
                openFamilyList();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m00_i02_my_setting);

        //Initial custom title bar
        ActionButton homeButton = new ActionButton(
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveSettings();
                    }
                },
                R.drawable.back_button
        );

        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.set_system, homeButton);

        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the starting intent carries no extras, so callers must
        // supply "hospital" and "hospitalName". These values are handed on to the family list and
        // the hospital main screen.
        hospitalId = extras.getString("hospital");
        hospitalName = extras.getString("hospitalName");

        messageDialog = new DialogHelper(activityContext);

        //Open DB
        database = SQLiteDatabase.openOrCreateDatabase(
                "/data/data/tw.org.fennefen.phonereg/database/Hospital_User.db", null);

        preferences = getSharedPreferences("USERDATA",
                MODE_PRIVATE);

        // Defaults when nothing is stored: hospital "001", auto save off ("N") and notifications
        // on ("Y").
        savedHospitalId = preferences.getString("hospitalID", "001");
        autoSaveValue = preferences.getString("regAutoSave", "N");
        autoNotifyValue = preferences.getString("AutoNotify", "Y");

        //Control View
        hospitalSpinner = (Spinner) findViewById(R.id.cmb_m0oi02_hospitalArea);
        autoSaveToggle = (ToggleButton) findViewById(R.id.btn_m00i02_autosave);
        autoNotifyToggle = (ToggleButton) findViewById(R.id.btn_m00i02_autonitices);
        deleteAllButton = (Button) findViewById(R.id.btn_m00i02_delete_all);
        deleteAllButton.setOnClickListener(this);

        hospitalIds = getResources().getStringArray(R.array.hospital_id);
        hospitalNames = getResources().getStringArray(R.array.hospital_name);
        ArrayAdapter<String> hospitalAdapter = new ArrayAdapter<String>(
                this,
                R.layout.spinner_style,
                hospitalNames
        );
        hospitalAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        hospitalSpinner.setPrompt("請選擇主要看診醫院");
        hospitalSpinner.setAdapter(hospitalAdapter);

        languageSpinner = (Spinner) findViewById(R.id.cmb_m00i02_languageType);
        String[] langs = getResources().getStringArray(R.array.languageTypes);
        ArrayAdapter<String> langsAdapter = new ArrayAdapter<String>(
                this,
                R.layout.spinner_style,
                langs
        );
        langsAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        languageSpinner.setPrompt(getString(R.string.language));
        languageSpinner.setAdapter(langsAdapter);

        familyEditLayout = (LinearLayout) findViewById(R.id.ll_family_edit);
        familyEditLayout.setOnClickListener(this);
        // 檢查現有語言設定
        preferences = getSharedPreferences("USERDATA",
                MODE_PRIVATE);

        autoSaveValue = preferences.getString("regAutoSave", "");
        languageLocale = "";
        languageLocale = preferences.getString("regLangLocate",
                Locale.getDefault().getCountry());
        // Only an exact "CN" selects position 1; any other country, including the device default
        // when nothing is stored, selects position 0. This matches the listener below, which maps
        // position 1 to "CN" and any other position to "TW".
        if (languageLocale.equals("CN"))
            languageSpinner.setSelection(1);
        else
            languageSpinner.setSelection(0);

        // Selects the position whose id matches. With no match the spinner stays on its first
        // entry, and with duplicate ids the last match wins.
        for (int index = 0; index < hospitalIds.length; index++) {
            if (savedHospitalId.equals(hospitalIds[index])) {
                hospitalSpinner.setSelection(index);
            }
        }
        // Toggles are only ever switched on here, so any stored value other than "Y" leaves them
        // as the layout sets them.
        if (autoSaveValue.equals("Y"))
            autoSaveToggle.setChecked(true);
        if (autoNotifyValue.equals("Y"))
            autoNotifyToggle.setChecked(true);

        // A Spinner also reports its initial selection after layout, so this runs once on opening.
        // With nothing stored on a device whose country is "US", position 0 writes "TW", which
        // differs from "US", so the screen reopens once. On the reopened screen both values are
        // "TW" and nothing repeats.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView,
                                       int position, long id) {
                String oldLange = languageLocale;
                preferences = getSharedPreferences("USERDATA",
                        MODE_PRIVATE);

                String selectedCountry = "";
                selectedCountry = position == 1 ? "CN" : "TW";
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("regLangLocate", selectedCountry);
                editor.commit();

                // Applies the new value to the resources before the restart, so the recreated
                // activity inflates in that language.
                startScan();

                // 語言變更時重新開啟頁面
                if (!oldLange.equals(selectedCountry)) {
                    // finish followed by startActivity(getIntent()) rebuilds the screen with the
                    // same extras, so the hospital id and name survive the reload.
                    finish();
                    startActivity(getIntent());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate; deleteAllRecords depends on it being open.
        database.close();
        super.onDestroy();
    }
}
