/*
 * Drives a header bar inside the activity's R.id.header view: a title TextView plus left and right
 * buttons configured from ActionButton values. The setTitle overloads without a left button add a
 * back button that finishes the activity. layoutTitle runs after layout and moves the title beside
 * a button it overlaps.
 */
package tw.org.fennefen.phonereg.util.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.org.fennefen.phonereg.R;

public class TitleBar {
    private TextView titleView;
    private Button leftButton;
    private Button rightButton;
    private Activity activity;

    /**
     * Call after the activity's content view is set, since the header and its children are looked
     * up immediately.
     */
    public TitleBar(Activity activity) {
        this.activity = activity;
        bindViews(activity);
    }

    private void bindViews(Activity activity) {
        View header = activity.findViewById(R.id.header);
        titleView = (TextView) header.findViewById(R.id.title);
        rightButton = (Button) header.findViewById(R.id.right);
        leftButton = (Button) header.findViewById(R.id.left);

    }

    /**
     * A null ActionButton leaves that button as it is; buttons are made visible here but never
     * hidden.
     */
    private void applyButtons(ActionButton left, ActionButton right) {
        if (left != null) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(left.getListener());
            leftButton.setBackgroundResource(left.getBackgroundRes());
            // A text resource of 0 keeps the button's current text; the default back button passes
            // 0, so only its background changes.
            if (left.getTextRes() != 0)
                leftButton.setText(left.getTextRes());
        }
        if (right != null) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(right.getListener());
            rightButton.setBackgroundResource(right.getBackgroundRes());
            if (right.getTextRes() != 0)
                rightButton.setText(right.getTextRes());
        }
    }

    private View.OnClickListener createBackListener(final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        };
    }

    /**
     * 需在版面配置完成後呼叫，依左右按鈕位置調整標題
     */
    public void layoutTitle() {
        // Positions are valid only after layout; before it every edge is 0, so the title counts as
        // overlapping the left button.
        int leftOffset = 0;
        int rightOffset = 0;
        if (leftButton != null)
            leftOffset = leftButton.getRight();
        if (rightButton != null)
            rightOffset = rightButton.getLeft();
        if (titleView == null)
            return;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        //對齊到父元件的中間
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        //在垂直方向中置中對齊
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        //讓元件在中間
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Example: left button right edge at 120 px and title left edge at 100 px means they
        // overlap, so the title is placed right of the left button. Both checks can add rules,
        // which places the title between the buttons.
        if (titleView.getLeft() <= leftOffset) {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.left);
            titleView.setLayoutParams(params);
        }
        if (titleView.getRight() >= rightOffset) {
            params.addRule(RelativeLayout.LEFT_OF, R.id.right);
            titleView.setLayoutParams(params);
        }
        titleView.setVisibility(View.VISIBLE);
    }

    public void setTitle(int titleStr) {
        // Uses a back button with no text that finishes the activity, and no right button.
        setTitle(titleStr, new ActionButton(0, createBackListener(activity), R.drawable.back_button_background), null);
    }

    public void setTitle(int titleStr, ActionButton left) {
        setTitle(titleStr, left, null);
    }

    public void setTitle(int titleStr, ActionButton left, ActionButton right) {
        titleView.setText(titleStr);
        applyButtons(left, right);
    }

    public void setTitle(String titleStr) {
        setTitle(titleStr, new ActionButton(0, createBackListener(activity), R.drawable.back_button_background), null);
    }

    public void setTitle(String titleStr, ActionButton left, ActionButton right) {
        titleView.setText(titleStr);
        applyButtons(left, right);
    }

    public void setTitleSize(int size) {
        titleView.setTextSize(size);
    }

    public void setTitle2(int titleStr, ActionButton right) {
        setTitle(titleStr, new ActionButton(0, createBackListener(activity), R.drawable.back_button_background), right);
    }

    /**
     * Changes only the text; both buttons are left as they are.
     */
    public void setTitle2(String titleStr) {
        titleView.setText(titleStr);
    }

    public void setTitlePadding(int pixel) {
        // pixel is a multiplier of the R.dimen.dp size: if it resolves to 3 px, pixel 4 gives 12
        // px of left padding. Top, right and bottom padding are reset to 0.
        titleView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dp) * pixel, 0, 0, 0);
    }
}
