/*
 * A CheckBoxPreference that changes only the binding: after the standard bind, it lets the title
 * wrap over several lines. The four constructors pass their arguments straight to the base class.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }


    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super (context, attrs, defStyleAttr);
    }


    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super (context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Final, so subclasses keep the wrapping; super runs first because it binds the title text.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final TextView title = (TextView) holder.findViewById(android.R.id.title);

        // The layout may lack a view with the standard title id, so the lookup can return null.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
