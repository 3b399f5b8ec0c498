/*
 * Changes the AppCompat auto-complete field so that suggestion filtering never waits for a minimum
 * amount of typed text.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * AutoCompleteTextView that filters from the first character on, even with no text, so a
 * threshold of 0 shows the whole list.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public InstantAutoComplete(Context context) {
        super(context);
    }

    public InstantAutoComplete(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public InstantAutoComplete(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Always true, so the view never compares the text length with its threshold before filtering.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
