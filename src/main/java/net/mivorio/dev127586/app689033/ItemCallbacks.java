package net.mivorio.dev127586.app689033;

public interface ItemCallbacks {
	interface ItemLoadListener {
		/**
		 * Called with the url of the item that changed and its cache state.
		 */
		void onItemChanged(String url, CacheItem.CacheState state);
	}
}
