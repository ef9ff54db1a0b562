/*
 * Fixed-capacity, index-addressed store of StoreItem values whose backing array is created only on
 * the first in-range setItem. size is one past the highest index that has ever held a non-null
 * item. getItem, equals and toString look only at entries below size.
 */
package net.mivorio.dev127586.app689033;

import java.util.Arrays;

public final class ItemSparseArray implements ItemStore {

	/**
	 * Constructor used by the pool.
	 */
	public ItemSparseArray(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * Constructs a new array with a capacity of 10.
	 */
	public ItemSparseArray() {
		this(10);
	}

	@Override
	public StoreItem getItem(int index) {
		// Indexes at or beyond size return null even when they are within capacity.
		if (this.items == null || index < 0 || index >= this.size) {
			return null;
		}
		return this.items[index];
	}

	@Override
	public void setItem(int index, StoreItem item) {
		// Out-of-range indexes are dropped silently; for example, with capacity 10, setItem(10, x)
		// changes nothing.
		if (index < 0 || index >= this.capacity) {
			return;
		}
		if (this.items == null) {
			this.items = new StoreItem[this.capacity];
		}
		this.items[index] = item;
		// Storing null never shrinks size; for example, setItem(4, a) followed by setItem(4, null)
		// still leaves size at 5.
		if (item != null && index >= this.size) {
			this.size = index + 1;
		}
	}

	private int capacity;
	int size;
	StoreItem[] items;

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// The classes must match exactly, and capacity takes no part in equality: only the first
		// size items are compared.
		if (!getClass().equals(o.getClass())) {
			return false;
		}
		ItemSparseArray other = (ItemSparseArray) o;
		// Two empty arrays are equal whether or not either one has allocated items; otherwise the
		// first size entries are compared element by element with equals.
		return EqualsHelper.equal(this.size, other.size)
		       && (this.size == 0 || Arrays.asList(this.items).subList(0, this.size)
		              .equals(Arrays.asList(other.items).subList(0, other.size)));
	}

	@Override
	public int hashCode() {
		return HashHelper.hash(
		                   size + 851,
		                   items);
	}

	public String toString() {
		String out = getClass().getName() + '{';
		for (int x = 0; x < this.size; x++) {
			if (x > 0) {
				out += ", ";
			}
			out += (this.items[x] == null) ? (x + ":null") : (x + ":" + this.items[x].toString());
		}
		return out + '}';
	}
}
