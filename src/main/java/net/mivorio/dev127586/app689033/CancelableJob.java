/*
 * Subtype of Cancelable that adds no methods of its own.
 */
package net.mivorio.dev127586.app689033;

public interface CancelableJob extends Cancelable {

}
