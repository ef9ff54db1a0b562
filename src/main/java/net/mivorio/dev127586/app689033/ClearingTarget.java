package net.mivorio.dev127586.app689033;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

/**
 * A Glide target that only holds its request in a RequestHolder and ignores every load and
 * lifecycle callback.
 */
public final class ClearingTarget<Z> implements com.bumptech.glide.f.b.i<Z> {
	private RequestHolder target;

	public ClearingTarget(RequestHolder target) {
		this.target = target;
	}

	@Override
	public void a(b_2 request) {
		target.setRequest(request);
	}

	@Override
	public b_2 e() {
		return target.getRequest();
	}

	@Override
	public void a(com.bumptech.glide.f.b.g cb) {
		// Reports MIN_VALUE for both sizes and then throws, so any size request fails loudly.
		cb.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
		throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
	}

	@Override
	public void b(Drawable placeholder) {

	}

	@Override
	public void a(Drawable errorDrawable) {

	}

	@Override
	public void a(Z z, com.bumptech.glide.f.a.c<? super Z> glideAnimation) {

	}

	@Override
	public void d_() {

	}

	@Override
	public void b() {

	}

	@Override
	public void c() {

	}

	@Override
	public void a(Exception e, Drawable errorDrawable) {

	}
}
