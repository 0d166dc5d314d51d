package com.zennora.nation;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the survey page that shows the hotspot's article.
 */
public class ScrollWebView extends WebView {
	public ScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
