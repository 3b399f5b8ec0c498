/*
 * FragmentActivity base that stores itself in activityContext during onCreate and offers findView,
 * which casts the found view to whatever view type the caller assigns it to.
 */
package tw.org.fennefen.phonereg.util.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class FragmentActivityParent extends FragmentActivity {

    // =========================================================================================== Protected Members -- START

    protected Context activityContext;

    @SuppressWarnings({"unchecked", "TypeParameterHidesVisibleType"})
    public final <E extends View> E findView(int id) {
        return (E) findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityContext = this;
    }

}
