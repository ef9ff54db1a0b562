package net.mivorio.dev127586.app689033;

public interface ItemCallbacks {
	interface ItemLoadListener {
		/**
		 * Called with the url of the item that was loaded and its cache state.
		 */
		void onItemLoaded(String url, CacheItem.CacheState state);
	}
}
