/*
 * Receives the family member picked from a list, together with its position.
 */
package tw.org.fennefen.phonereg.util.callback;

import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;

public interface FamilyCallback {

    void onItemSelected(FamilyMember member, int index);
}
