/*
 * Immutable description of one title-bar button: two resource ids and a click listener, read back
 * by whatever applies them.
 */
package tw.org.fennefen.phonereg.util.view;

import android.view.View;

/**
 * One title-bar button as TitleBar applies it: label, click listener and background. A text
 * resource of 0 keeps the button's current label.
 */
public class ActionButton {
    private final int textRes;
    private final View.OnClickListener listener;
    private final int backgroundRes;

    /**
     * Nothing is checked here: the listener may be null and either id may be 0, and what that
     * means is decided where the button is applied.
     */
    public ActionButton(int textRes, View.OnClickListener listener, int backgroundRes) {
        this.textRes = textRes;
        this.listener = listener;
        this.backgroundRes = backgroundRes;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public int getTextRes() {
        return textRes;
    }
}
