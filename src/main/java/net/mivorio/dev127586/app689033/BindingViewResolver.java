/*
 * Pulls five named child views out of a data binding for the BindingViewProvider interface. Each
 * getter checks whether the binding is the generated MainBinding and, if so, returns the matching
 * field. For any other binding type, or for null, it returns null, so callers must handle a
 * missing view.
 */
package net.mivorio.dev127586.app689033;

import android.databinding.ViewDataBinding;
import android.view.View;

public final class BindingViewResolver implements BindingViewProvider {
	@Override
	public View getPrimaryView(ViewDataBinding binding) {
		if (binding instanceof net.mivorio.dev127586.app689033.databinding.MainBinding) {
			return ((net.mivorio.dev127586.app689033.databinding.MainBinding) binding).primaryView;
		}
		return null;
	}

	@Override
	public View getSecondaryView(ViewDataBinding binding) {
		if (binding instanceof net.mivorio.dev127586.app689033.databinding.MainBinding) {
			return ((net.mivorio.dev127586.app689033.databinding.MainBinding) binding).secondaryView;
		}
		return null;
	}

	@Override
	public View getTertiaryView(ViewDataBinding binding) {
		if (binding instanceof net.mivorio.dev127586.app689033.databinding.MainBinding) {
			return ((net.mivorio.dev127586.app689033.databinding.MainBinding) binding).tertiaryView;
		}
		return null;
	}

	@Override
	public View getQuaternaryView(ViewDataBinding binding) {
		if (binding instanceof net.mivorio.dev127586.app689033.databinding.MainBinding) {
			return ((net.mivorio.dev127586.app689033.databinding.MainBinding) binding).quaternaryView;
		}
		return null;
	}

	@Override
	public View getQuinaryView(ViewDataBinding binding) {
		if (binding instanceof net.mivorio.dev127586.app689033.databinding.MainBinding) {
			return ((net.mivorio.dev127586.app689033.databinding.MainBinding) binding).quinaryView;
		}
		return null;
	}
}
