/*
 * Builds and caches ActivityOptions bundles for task-switch transitions in four directions, 0 to
 * 3. getTransitionBundle picks slide animations for user 0, or scale animations from Marshmallow
 * for other users, and otherwise a cross-fade. All three sets are built lazily and kept in
 * statics. addDisplayId adds a launch display id when display tracking applies.
 */
package com.landetro.xedgepro.xposed;

import android.app.ActivityOptions;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;

import app.util.UserHelper;
import editor.decor.UiUtils;

import com.landetro.xedgepro.R;

class TransitionOptions {
	private static Bundle fadeAnim;
	private static Bundle[] slideAnims;
	private static Bundle[] scaleAnims;
	private static Point screenSize;

	/**
	 * Fills four slots from offset, sliding in from left, right, top and bottom. With taskClose
	 * the old window slides out the opposite way; without it, the old window fades.
	 */
	private static void fillSlideAnims(Bundle[] anims, Context context, int offset, boolean taskClose) {
		anims[offset] = makeCustomAnim(
				context, R.anim.slide_in_left, taskClose ? R.anim.slide_out_right : R.anim.fade_out
		);
		anims[offset + 1] = makeCustomAnim(
				context, R.anim.slide_in_right, taskClose ? R.anim.slide_out_left : R.anim.fade_out
		);
		anims[offset + 2] = makeCustomAnim(
				context, R.anim.slide_in_top, taskClose ? R.anim.slide_out_bottom : R.anim.fade_out
		);
		anims[offset + 3] = makeCustomAnim(
				context, R.anim.slide_in_bottom, taskClose ? R.anim.slide_out_top : R.anim.fade_out
		);
	}

	/**
	 * Example for 1080x2400: dx 162, dy 360, w 756, h 1680. The four bundles start at x -1080, x
	 * 1080, y -2400 and y 2400, each with a 70% rectangle centred on the other axis.
	 */
	private static void fillScaleAnims(Bundle[] anims, int offset, int width, int height) {
		int dx = (int)(width * 0.15F);
		int dy = (int)(height * 0.15F);
		int w = (int)(width * 0.7F);
		int h = (int)(height * 0.7F);
		anims[offset] = makeScaleBundle(-width, dy, w, h);
		anims[offset + 1] = makeScaleBundle(width, dy, w, h);
		anims[offset + 2] = makeScaleBundle(dx, -height, w, h);
		anims[offset + 3] = makeScaleBundle(dx, height, w, h);
	}

	static Bundle makeScaleUpBundle(View v) {
		return ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle();
	}

	static Bundle getTransitionBundle(TaskManagerHook hook, int direction) {
		if ((direction >= 0) && (direction <= 3)) {
			if (UserHelper.getCurrentUserId() == 0) {
				if (slideAnims == null) {
					slideAnims = new Bundle[8];
					Context context = HookBase.wrapContext(hook.getContext());
					fillSlideAnims(slideAnims, context, 0, false);
					fillSlideAnims(slideAnims, context, 4, true);
				}
				// Slots 0 to 3 fade the old window out and are used when home is on top; slots 4
				// to 7 slide it out.
				return hook.isTopTaskHome() ? slideAnims[direction] : slideAnims[direction + 4];
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (screenSize == null) screenSize = new Point();
				Point screen = UiUtils.getScreenSize(hook.getContext(), screenSize);
				// A square screen counts as landscape.
				boolean isVertical = screen.x < screen.y;
				// Built once using the orientation at the first call; the swapped width and height
				// fill the other half, so a later rotation still finds matching sizes.
				if (scaleAnims == null) {
					// portrait sizes at 0-3, landscape sizes at 4-7
					scaleAnims = new Bundle[8];
					if (isVertical) {
						fillScaleAnims(scaleAnims, 0, screen.x, screen.y);
						fillScaleAnims(scaleAnims, 4, screen.y, screen.x);
					} else {
						fillScaleAnims(scaleAnims, 4, screen.x, screen.y);
						fillScaleAnims(scaleAnims, 0, screen.y, screen.x);
					}
				}
				return isVertical ? scaleAnims[direction] : scaleAnims[direction + 4];
			}
		}

		// Directions outside 0 to 3, and non-zero users below Marshmallow, get the cached fade
		// bundle.
		if (fadeAnim == null)
			fadeAnim = makeCustomAnim(hook.getContext(), android.R.anim.fade_in, android.R.anim.fade_out);
		return fadeAnim;
	}

	static Bundle addDefaultDisplay(Bundle options) {
		return addDisplayId(options, Display.DEFAULT_DISPLAY);
	}

	/**
	 * A null bundle is replaced by a new one only when the id is added; otherwise null is returned
	 * as is.
	 */
	static Bundle addDisplayId(Bundle options, int displayId) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && DisplayTracker.isApi29) {
			if (options == null) options = new Bundle();
			options.putInt("android.activity.launchDisplayId", displayId);
		}
		return options;
	}

	private static Bundle makeCustomAnim(Context context, int enterResId, int exitResId) {
		Bundle bundle = ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			bundle.putBoolean("android:activity.overrideTaskTransition", true);
		}
		return bundle;
	}

	/**
	 * Sets the ActivityOptions keys directly, so the start rectangle is given as plain numbers
	 * without a View; animType is passed as is.
	 */
	private static Bundle makeScaleBundle(int startX, int startY, int width, int height) {
		Bundle bundle = new Bundle();
		bundle.putString("android:activity.packageName", "android");
		bundle.putInt("android:activity.animType", 2);
		bundle.putInt("android:activity.animStartX", startX);
		bundle.putInt("android:activity.animStartY", startY);
		bundle.putInt("android:activity.animWidth", width);
		bundle.putInt("android:activity.animHeight", height);
		return bundle;
	}
}
