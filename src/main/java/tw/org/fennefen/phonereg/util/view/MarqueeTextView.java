/*
 * Single-line TextView that scrolls its text horizontally with a linear Scroller. startMarquee
 * starts the first pass. computeScroll, called by the view while drawing, moves the view to each
 * interpolated offset. When a pass ends, it starts a longer pass from one view width to the left,
 * looping as long as scrollPosition is positive. Pass duration is scrollPosition times the
 * distance in pixels, so scrollPosition acts as milliseconds per pixel.
 */
package tw.org.fennefen.phonereg.util.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

public class MarqueeTextView extends AppCompatTextView {
    Scroller scroller;
    /**
     * Set as a side effect of measureScrollDistance and read right after it returns.
     */
    int scrollDuration;
    /**
     * Zero until startMarquee runs, which keeps computeScroll from restarting passes before then.
     */
    float scrollPosition;
    Context context;
    int textWidth;

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setSingleLine();
        scroller = new Scroller(context, new LinearInterpolator());
        setScroller(scroller);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setSingleLine();
        scroller = new Scroller(context, new LinearInterpolator());
        setScroller(scroller);
    }

    public MarqueeTextView(Context context) {
        super(context);
        this.context = context;
        setSingleLine();
        scroller = new Scroller(context, new LinearInterpolator());
        setScroller(scroller);
    }

    /**
     * Returns the scroll distance and also stores textWidth and scrollDuration. With init true,
     * the distance is the text width alone; otherwise the view width is added. Example: text 300
     * px, view 200 px, scrollPosition 10 gives a first pass of 300 px over 3000 ms and later
     * passes of 500 px over 5000 ms.
     */
    private int measureScrollDistance(boolean init, float scrollPosition) {
        Rect bounds = new Rect();
        // The cast requires plain String text; styled text held as a Spanned throws
        // ClassCastException here.
        final String text = (String) getText();
        Paint textPaint = getPaint();// or you can create your own paint, it
        // depends..
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        textWidth = bounds.width();
        if (!init)
            this.textWidth += getWidth();
        this.scrollDuration = (int) (scrollPosition * textWidth);
        return this.textWidth;
    }

    public void startMarquee(float scrollPosition) {
        this.scrollPosition = scrollPosition;
        // Java evaluates arguments left to right, so measureScrollDistance sets scrollDuration
        // before the last argument reads it.
        scroller.startScroll(0, 0, measureScrollDistance(true, scrollPosition),
                0, scrollDuration);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // While a pass runs, each frame moves to the Scroller's current position.
        if (scroller.computeScrollOffset())
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
        else if (scroller.isFinished() && scrollPosition > 0) {
            // Each later pass, once startMarquee has run, starts one view width to the left, so the
            // text enters from the right and leaves fully off the left.
            scroller.startScroll(-getWidth(), 0, measureScrollDistance(false,
                    scrollPosition), 0, scrollDuration);
        }
    }
}
