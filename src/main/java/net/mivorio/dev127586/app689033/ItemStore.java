/*
 * Index-based get and set access to StoreItem entries.
 */
package net.mivorio.dev127586.app689033;

public interface ItemStore {
	StoreItem getItem(int index);
	void setItem(int index, StoreItem item);
}
