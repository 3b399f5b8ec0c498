/*
 * Text view that shrinks its font until the whole text fits inside its padded area. Every change
 * that affects layout calls resizeText: size, text, caps, line limits, typeface, and the minimum
 * or requested size. resizeText measures the padded width and height and binary-searches whole
 * pixel sizes between the minimum and the requested size. The search uses a SizeTester that lays
 * the text out on a copy of the paint. The chosen size is applied through the superclass, so the
 * requested size stays stored in textSize.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;

public class AutoResizeTextView extends AppCompatTextView {
    /**
     * Value of maxLines meaning the line count is not capped during fitting.
     */
    private static final int NO_LINE_LIMIT = -1;
    /**
     * The area the text must fit in: right holds the padded width, bottom the padded height, and
     * left and top stay 0.
     */
    private final RectF textBounds = new RectF();
    private final SizeTester sizeTester;
    private float spacingMultiplier = 1.0f;
    private float spacingAdd = 0.0f;
    private int maxLines;
    /**
     * Stays false while the superclass constructor runs, so any text or size call made from there
     * skips resizeText before sizeTester exists.
     */
    private boolean resizeEnabled = false;
    /**
     * Lower bound of the search in pixels: 12sp converted with the display metrics. setMinTextSize
     * replaces it with a pixel value directly.
     */
    private float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    /**
     * The requested, largest size in pixels, read after the superclass constructor has applied any
     * XML size. It is the search's upper bound, and only the setTextSize overrides change it.
     */
    private float textSize = getTextSize();
    /**
     * Measuring copy of the view's paint, so trial sizes never touch the paint used for drawing;
     * resizeText replaces it to pick up typeface or flag changes.
     */
    private TextPaint textPaint = new TextPaint(getPaint());
    /**
     * Padded width in pixels, set by resizeText and read by the tester as the StaticLayout wrap
     * width.
     */
    private int availableWidth;

    public AutoResizeTextView(Context context) {
        this(context, null, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        // maxLines has no initializer, so a value set through setMaxLines or setLines during the
        // superclass constructor survives; only an untouched 0 becomes the no-limit value.
        if (maxLines == 0) {
            maxLines = NO_LINE_LIMIT;
        }

        sizeTester = new SizeTester() {
            final RectF bounds = new RectF();

            // Returns -1 when the text at suggestedSize fits inside availableSPace and 1 when it
            // does not; it never returns 0.
            @TargetApi(16)
            @Override
            public int testSize(int suggestedSize, RectF availableSPace) {
                textPaint.setTextSize(suggestedSize);
                TransformationMethod transformationMethod = getTransformationMethod();
                // Measures the text as displayed, after any transformation such as all caps or
                // password masking, so the fit matches what is drawn.
                String string = (transformationMethod != null ? transformationMethod.getTransformation(getText(), AutoResizeTextView.this) : getText()).toString();
                int suggestedSizeHeightLimit = 1;
                boolean singleLine = getMaxLines() == 1;
                // With one line, the height is a single line's font spacing and the width is the
                // unwrapped text width, so long text fails on width instead of wrapping.
                if (singleLine) {
                    bounds.bottom = textPaint.getFontSpacing();
                    bounds.right = textPaint.measureText(string);
                } else {
                    // Wraps at availableWidth using the view's line spacing; includepad true adds
                    // font padding to the measured height.
                    StaticLayout staticLayout = new StaticLayout(string, textPaint, availableWidth, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, true);
                    // Needing more lines than the limit fails at once, whatever the height.
                    if (getMaxLines() != NO_LINE_LIMIT && staticLayout.getLineCount() > getMaxLines()) {
                        return suggestedSizeHeightLimit;
                    }
                    bounds.bottom = staticLayout.getHeight();
                    int longestLineWidth = -1;
                    // Each line's width is right minus left, truncated to whole pixels, and the
                    // widest line becomes the box width.
                    for (int i = 0; i < staticLayout.getLineCount(); i++) {
                        if (longestLineWidth < (staticLayout.getLineRight(i) - staticLayout.getLineLeft(i))) {
                            longestLineWidth = (int) staticLayout.getLineRight(i) - (int) staticLayout.getLineLeft(i);
                        }
                    }
                    bounds.right = (float) longestLineWidth;
                }
                // Moving the box to the origin lets contains compare it with the available area,
                // whose left and top are also 0.
                bounds.offsetTo(0, 0);
                if (availableSPace.contains(bounds)) {
                    suggestedSizeHeightLimit = -1;
                }
                return suggestedSizeHeightLimit;
            }

        };
        resizeEnabled = true;
    }

    /**
     * Binary search over whole pixel sizes from min to max - 1. A fitting size moves min up and a
     * failing one moves max down. Trace with min 12 and max 30: 20 fits, 25 fails, 22 fits, 23
     * fits and 24 fails, giving 23. If even min fails, the last step leaves min - 1, e.g. 11 for
     * 12.
     */
    private int findLargestFit(int min, int max, SizeTester testsize, RectF bounds) {
        int result = min;
        max--;
        while (min <= max) {
            // The unsigned shift halves the sum correctly even if min + max overflows int.
            int size = (min + max) >>> 1;
            int testResult = testsize.testSize(size, bounds);
            if (testResult < 0) {
                result = min;
                min = size + 1;
            } else if (testResult <= 0) {
                result = size;
                break;
            } else {
                result = size - 1;
                max = result;
            }
        }
        return result;
    }

    private void resizeText() {
        if (!resizeEnabled)
            return;

        // The minimum is truncated to whole pixels: 12sp at a density of 2.625 is 31.5, giving a
        // lower bound of 31.
        int textsizeWalk = (int) minTextSize;
        // The height inside the compound padding, which covers any compound drawables, is used as
        // the height to fit.
        int paddingVertical = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before the first measure, or when the padding is as wide as the view, the width is 0 or
        // less and no resize happens; onSizeChanged tries again once a size is known.
        if (availableWidth <= 0)
            return;

        // A fresh copy, so the tester measures with the current typeface and paint flags.
        textPaint = new TextPaint(getPaint());
        textBounds.right = availableWidth;
        textBounds.bottom = paddingVertical;

        applyTextSize(textsizeWalk);
    }

    /**
     * Calls the superclass setter in pixels, so the result is shown without overwriting textSize,
     * which stays the upper bound for later searches.
     */
    private void applyTextSize(int i) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, findLargestFit(i, (int) textSize, sizeTester, textBounds));
    }

    /**
     * Returns the limit tracked here rather than the superclass value, so -1 means no limit.
     */
    public int getMaxLines() {
        return maxLines;
    }

    /**
     * Only an actual change in width or height starts a new fit.
     */
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        if (newWidth != oldWidth || newHeight != oldHeight)
            resizeText();
    }

    /**
     * Every text change refits, including the one made by each setText.
     */
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        resizeText();
    }

    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        resizeText();
    }

    /**
     * Only records the spacing for the tester's layouts; it takes effect at the next refit.
     */
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        spacingMultiplier = mult;
        spacingAdd = add;
    }

    /**
     * A fixed line count is treated as the line limit when fitting.
     */
    public void setLines(int i) {
        super.setLines(i);
        maxLines = i;
        resizeText();
    }

    public void setMaxLines(int i) {
        super.setMaxLines(i);
        maxLines = i;
        resizeText();
    }

    public void setMinTextSize(float f) {
        minTextSize = f;
        resizeText();
    }

    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        resizeText();
    }

    public void setSingleLine(boolean single) {
        super.setSingleLine(single);
        // Turning single-line off removes the line limit entirely, by storing -1.
        maxLines = single ? 1 : -1;
        resizeText();
    }

    /**
     * The value is stored unconverted as the search's upper bound; the displayed size still comes
     * from the search.
     */
    public void setTextSize(float size) {
        textSize = size;
        resizeText();
    }

    /**
     * Converts from the given unit to pixels, e.g. 20sp at a scaled density of 2 becomes a 40 px
     * upper bound. System resources are used when there is no context.
     */
    public void setTextSize(int unit, float size) {
        Resources r;
        Context context = getContext();
        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }
        textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        resizeText();
    }

    public void setTypeface(final Typeface tf) {
        super.setTypeface(tf);
        resizeText();
    }

    /**
     * Fit test used by findLargestFit: negative means the size fits, positive means it is too
     * large, and 0 stops the search at that size.
     */
    private interface SizeTester {
        public int testSize(int suggestedSize, RectF availableSpace);
    }
}
