/*
 * A HorizontalScrollView that tells an optional listener whether its first child is at, or has
 * left, the start and the end of the scroll range. Reports come from two paths. After each layout,
 * dispatchScrollState compares the child's left and right edges with the view's width. On each
 * scroll, onScrollChanged compares the new and old offsets with the largest possible offset.
 * Nothing records the last state reported, so the same callback can fire repeatedly.
 */
package tw.org.fennefen.phonereg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class CEHorizontalScrollView extends HorizontalScrollView {
	
	public interface ScrollStateListener
	{

		public void onLeaveEnd();

		public void onAtEnd();

		public void onLeaveStart();

		public void onAtStart();
	}
	
	private ScrollStateListener scrollStateListener;

	
	public CEHorizontalScrollView(Context context)
	{
		super(context);
	}
	
	public CEHorizontalScrollView(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		super(context, attributeSet, defStyleAttr);
	}
	
	public CEHorizontalScrollView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}
	
	private void dispatchScrollState()
	{
		if (scrollStateListener != null)
		{
			// Requires at least one child, since getChildAt returns null when there is none.
			View childView = getChildAt(0);
			if (childView.getLeft() >= 0) scrollStateListener.onAtStart();
			if (childView.getLeft() < 0) scrollStateListener.onLeaveStart();
			if (childView.getRight() <= getWidth()) scrollStateListener.onAtEnd();
			if (childView.getLeft() > getWidth()) scrollStateListener.onLeaveEnd();
		}
	}
	
	/**
	 * 
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		dispatchScrollState();
	}

	/**
	 * 
	 * @see android.widget.HorizontalScrollView#onScrollChanged(int, int, int, int)
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollStateListener != null)
		{
			// onLeaveStart fires only on the scroll step that moves away from offset 0, not on
			// later steps.
			if (l == 0) scrollStateListener.onAtStart();
			else if (oldl == 0) scrollStateListener.onLeaveStart();
			// Largest reachable offset: with a child 900 px wide in a view 300 px wide this is
			// 600. A scroll to 600 fires onAtEnd, and a move from 600 back to 590 fires
			// onLeaveEnd.
			int maxScrollTo = getChildAt(0).getWidth() - getWidth();
			if (l >= maxScrollTo) scrollStateListener.onAtEnd();
			if ((oldl >= maxScrollTo) && (l < maxScrollTo)) scrollStateListener.onLeaveEnd();
		}
	}

	/**
	 * Pass null to stop all callbacks; both dispatch paths check for it.
	 */
	public void setScrollStateListener(ScrollStateListener scrollStateListener)
	{
		this.scrollStateListener = scrollStateListener;
	}

}
