/*
 * Subclass of the barcode scanner's CaptureActivity that adds nothing, giving the scanner screen
 * its own activity class.
 */
package tw.org.fennefen.phonereg.paymentActive;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {
}
