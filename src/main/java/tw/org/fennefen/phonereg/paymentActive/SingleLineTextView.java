/*
 * An AppCompat text view put into single-line mode on every constructor path.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView that keeps its text on one line.
 */
public class SingleLineTextView extends AppCompatTextView {

    public SingleLineTextView(Context context) {
        this(context, null);
    }

    public SingleLineTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    /**
     * The two shorter constructors chain here with textViewStyle as the default style, so
     * setSingleLine runs once, after the XML attributes are applied, and overrides any multi-line
     * setting there.
     */
    public SingleLineTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setSingleLine(true);
    }
}
