/*
 * Shows a checkbox preference whose title may wrap onto several lines. The constructors only pass
 * their arguments to CheckBoxPreference, and binding turns off the single-line title after the
 * parent has set up the row.
 */
package net.mivorio.dev127586.app689033;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference implementation which lets the title TextView span multiple lines
 * (needed for titles long enough to overflow a single line).
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyle) {
        super(context, attrs, defStyleAttr, defStyle);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The title view is changed only after the parent has bound it, so this setting is the
        // last one applied.
        super.onBindViewHolder(holder);

        // Allow multi-line (long) titles
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // Without a view under the platform title id, the row stays as the parent bound it.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
