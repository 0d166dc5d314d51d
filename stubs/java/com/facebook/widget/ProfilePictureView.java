/* Stand-in for the Facebook SDK's ProfilePictureView (a sign-in service, not rebuilt here): a plain image that keeps the profile id and fetches no picture. */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProfilePictureView extends ImageView {
	String profileId;

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
}
