package simonvt.net.holopicker;

/**
 * Stand-in for a date / date-time picker dialog library that no registry serves: the listener
 * told when the picker closes.
 */
public interface OnPickListener {

    /**
     * which is the button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE); value is the
     * picked "yyyy/MM/dd" (or "yyyy/MM/dd/HH/mm" for date and time) on OK, "" on cancel.
     */
    void onPick(int pickerId, int which, String value);
}
