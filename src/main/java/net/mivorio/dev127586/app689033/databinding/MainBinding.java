package net.mivorio.dev127586.app689033.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.mivorio.dev127586.app689033.R;

/**
 * The binding of the main layout: its five views.
 */
public class MainBinding extends ViewDataBinding {
    public final View primaryView;
    public final View secondaryView;
    public final View tertiaryView;
    public final View quaternaryView;
    public final View quinaryView;

    private MainBinding(View root) {
        primaryView = root.findViewById(R.id.primary_view);
        secondaryView = root.findViewById(R.id.secondary_view);
        tertiaryView = root.findViewById(R.id.tertiary_view);
        quaternaryView = root.findViewById(R.id.quaternary_view);
        quinaryView = root.findViewById(R.id.quinary_view);
    }

    public static MainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new MainBinding(inflater.inflate(R.layout.main, parent, attachToParent));
    }
}
