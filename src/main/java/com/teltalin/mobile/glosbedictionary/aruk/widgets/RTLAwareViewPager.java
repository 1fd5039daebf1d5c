package com.teltalin.mobile.glosbedictionary.aruk.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * {@link ViewPager} subclass; it currently functions exactly as {@link ViewPager}.
 */
public class RTLAwareViewPager extends ViewPager {
	/**
	 * Constructor used when the pager is inflated from layout XML.
	 */
	public RTLAwareViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Constructor for creating the pager in code.
	 */
	public RTLAwareViewPager(final Context context) {
		super(context);
	}
}
