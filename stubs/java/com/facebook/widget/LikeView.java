/*
 * Stand-in for the Facebook SDK's LikeView (a sign-in service, not rebuilt here): a button that
 * opens a view of the page for a result, which comes back to the hosting activity.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class LikeView extends Button {

	public enum Style {
		BUTTON
	}

	static final int REQUEST_CODE = 0xface;
	private String objectId;

	public LikeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Like");
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((Activity) getContext()).startActivityForResult(
						new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + objectId)), REQUEST_CODE);
			}
		});
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setLikeViewStyle(Style style) {
	}

	/** Tells whether the result is a like's. */
	public static boolean handleOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		return requestCode == REQUEST_CODE;
	}
}
