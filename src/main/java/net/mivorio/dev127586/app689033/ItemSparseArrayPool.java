/*
 * ObjectPool subclass that creates ItemSparseArray instances of one fixed capacity and empties
 * them so they can be reused.
 */
package net.mivorio.dev127586.app689033;

import android.support.v7.widget.RecyclerView;

public final class ItemSparseArrayPool extends ObjectPool {
	private int capacity;

	public RecyclerView.AdapterDataObserver observer;

	public ItemSparseArrayPool(int capacity) {
		this.capacity = capacity;
	}

	@Override
	protected Object createInstance() {
		return new ItemSparseArray(this.capacity);
	}

	@Override
	protected Object[] newArray(int size) {
		return new ItemSparseArray[size];
	}

	@Override
	protected void clearInstance(Object obj) {
		ItemSparseArray array = (ItemSparseArray) obj;
		if (array.items != null) {
			// Sets entries to null from size-1 down to 0, ending with size 0. A reused array
			// therefore reads as empty but keeps its allocated backing array.
			while (array.size > 0) {
				array.items[--array.size] = null;
			}
		}
	}
}
