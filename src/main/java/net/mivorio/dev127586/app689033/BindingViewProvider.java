/*
 * Lets callers get up to five views out of a data binding through its base type. Each
 * implementation decides which view fills each slot.
 */
package net.mivorio.dev127586.app689033;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * The five views a binding offers.
 */
public interface BindingViewProvider {
    View getPrimaryView(ViewDataBinding binding);

    View getSecondaryView(ViewDataBinding binding);

    View getTertiaryView(ViewDataBinding binding);

    View getQuaternaryView(ViewDataBinding binding);

    View getQuinaryView(ViewDataBinding binding);
}
