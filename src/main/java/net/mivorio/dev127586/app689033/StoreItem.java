package net.mivorio.dev127586.app689033;

/**
 * An entry of an ItemStore.
 */
public interface StoreItem {
}
