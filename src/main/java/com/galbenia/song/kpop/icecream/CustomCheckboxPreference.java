/*
 * Checkbox preference whose title may wrap onto several lines instead of being held to one; the
 * four constructors only pass through to CheckBoxPreference.
 */
package com.galbenia.song.kpop.icecream;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // Looked up after super has bound the row. A layout without a title view gives null, and
        // the row is then left as bound.
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        if (textView != null)
        {
            textView.setSingleLine(false);
        }
    }
}
