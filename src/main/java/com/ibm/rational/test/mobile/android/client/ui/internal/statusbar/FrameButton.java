/*
 * Wraps a content view in two nested RelativeLayouts. The outer frame is what callers add to their
 * own layout and position by its id. The inner click layout carries the background, focus and
 * click listener. enableDisableButtonOnConditon enables or disables the click layout and every
 * descendant, and fades the click layout with alpha.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.statusbar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ibm.rational.test.mobile.android.client.ui.StatusBarActivity;

/**
 * A clickable frame around some content: the frame is added to a parent, the click layout inside
 * it carries the background style and the listener, and greys out when disabled.
 */
public class FrameButton {
	private RelativeLayout frame;
	private RelativeLayout clickLayout;

	/**
	 * @param activity the activity giving the view ids
	 * @param content the content of the button
	 * @param listener called on click
	 * @param styleId the background drawable of the click layout
	 */
	public FrameButton(StatusBarActivity activity, View content, View.OnClickListener listener, int styleId) {
		frame = new RelativeLayout(activity);
		// Ids come from the activity so that sibling layout rules, such as LEFT_OF in the status
		// bar, can refer to this frame.
		frame.setId(activity.findId());
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		clickLayout = new RelativeLayout(activity);
		clickLayout.setId(activity.findId());
		clickLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		clickLayout.setBackgroundResource(styleId);
		// The view must be both clickable and focusable for the listener to get touch and key
		// activation.
		clickLayout.setClickable(true);
		clickLayout.setFocusable(true);
		clickLayout.setOnClickListener(listener);
		clickLayout.addView(content);
		frame.addView(clickLayout);
	}

	public RelativeLayout getFrame() {
		return frame;
	}

	public RelativeLayout getClickLayout() {
		return clickLayout;
	}

	/**
	 * Enables the button when the condition holds, otherwise disables and greys it.
	 */
	public void enableDisableButtonOnConditon(boolean enable) {
		setEnabled(clickLayout, enable);
		// Alpha 0.4 dims the whole click layout, content included; 1 restores full opacity.
		clickLayout.setAlpha(enable ? 1f : 0.4f);
	}

	/**
	 * Walks the tree depth-first so nested children are disabled too. A view that is not a
	 * ViewGroup ends the recursion.
	 */
	private static void setEnabled(View view, boolean enable) {
		view.setEnabled(enable);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setEnabled(group.getChildAt(i), enable);
			}
		}
	}
}
