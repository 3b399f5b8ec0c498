/*
 * Lets the user pick a family member from a single-choice dialog, or offers to add one when there
 * are none, and loads the stored member list. A selection flows from the dialog through
 * onFamilySelected to the caller's FamilyCallback. The chosen position indexes the list passed in,
 * so it must be the same list the titles came from.
 */
package tw.org.fennefen.phonereg.util.callback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.Serializer;
import tw.org.fennefen.phonereg.paymentActive.M11_I03_Family_Add;
import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class FamilyDialogs {

    /**
     * index is the preselected row. When the list is empty the context must be an Activity,
     * because the add button casts it to start the add screen.
     */
    public static void showFamilyPicker(final Context context, final String hospital, final int requestCode,
                                        final List<FamilyMember> list, final int index, final FamilyCallback callback) {
        Log.v("tag",hospital != null ? hospital : "null");
        if (list == null || list.size() == 0) {
            new DialogHelper(context).showMessageWithButtons(R.string.MyFamily_dialog_no_family,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The add screen receives the hospital string and reports back through
                            // the caller's requestCode in onActivityResult.
                            Intent intent = new Intent(context, M11_I03_Family_Add.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("hospital", hospital);
                            intent.putExtras(bundle);
                            ((Activity) context).startActivityForResult(intent, requestCode);
                        }
                    }, null);

            return;
        }
        ArrayList<String> nameList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            nameList.add(list.get(i).name);
        }
        String[] memberTitles = nameList.toArray(new String[0]);

        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.MyFamily_Title))
                .setSingleChoiceItems(memberTitles, index, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses after the callback has run, whether or not it threw.
                        onFamilySelected(which, list, callback);
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();

    }

    /**
     * An exception thrown by the callback is printed and swallowed; an out-of-range index is not
     * caught.
     */
    public static void onFamilySelected(int index, List<FamilyMember> list, FamilyCallback callback) {
        FamilyMember member = list.get(index);
        try {
            callback.onItemSelected(member, index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public List<FamilyMember> getFamilyList(Context context) throws Exception {
        SharedPreferences pref = context.getSharedPreferences("myFamilyFile", Context.MODE_PRIVATE);
        // The default is a serialized empty map, so a missing key yields an empty list rather than
        // null; a deserialization failure propagates as the declared Exception.
        HashMap<String, FamilyMember> familyMap =
                (HashMap<String, FamilyMember>) Serializer.deserialize(pref.getString("myFamily",
                        Serializer.serialize(new HashMap<String, FamilyMember>())));
        if (familyMap == null) return null;

        // The order follows HashMap iteration, which does not follow insertion order.
        List<FamilyMember> memberList = new ArrayList<>(familyMap.values());
        return memberList;
    }
}
