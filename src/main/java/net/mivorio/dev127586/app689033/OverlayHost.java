package net.mivorio.dev127586.app689033;

/**
 * Owner of the overlays a SlideInPresenter shows.
 */
public interface OverlayHost {
}
