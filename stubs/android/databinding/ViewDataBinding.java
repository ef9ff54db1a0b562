// Stand-in for the data-binding runtime, which no registry serves for this build: the base
// type of a generated binding.
package android.databinding;

/**
 * Unlike the real class, has no getRoot().
 */
public abstract class ViewDataBinding {
}
