package net.mivorio.dev127586.app689033;

import com.bumptech.glide.request.Request;

/**
 * Holds the Glide request of a target.
 */
public interface RequestHolder {
    /**
     * Mirrors the setRequest and getRequest pair of Glide's Target.
     */
    void setRequest(Request request);

    Request getRequest();
}
