/*
 * Glide Target that keeps its request in a shared RequestHolder rather than in a view, and does
 * nothing on any lifecycle or load callback. setRequest and getRequest go straight to the holder,
 * so several targets built on one holder see the same request.
 */
package net.mivorio.dev127586.app689033;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

public final class ClearingTarget<Z> implements Target<Z> {
	private RequestHolder requestHolder;

	public ClearingTarget(RequestHolder requestHolder) {
		this.requestHolder = requestHolder;
	}

	@Override
	public void setRequest(Request request) {
		requestHolder.setRequest(request);
	}

	@Override
	public Request getRequest() {
		return requestHolder.getRequest();
	}

	@Override
	public void getSize(SizeReadyCallback cb) {
		// The callback is told a size of Integer.MIN_VALUE on both axes, and then the call fails
		// with IllegalArgumentException, so any load that asks this target for its size ends in
		// that exception.
		cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
		throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
	}

	@Override
	public void onLoadCleared(Drawable placeholder) {

	}

	@Override
	public void onLoadStarted(Drawable placeholder) {

	}

	@Override
	public void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation) {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onLoadFailed(Exception e, Drawable errorDrawable) {

	}
}
