/*
 * Base for settings screens. onCreateView inflates a shared frame, puts the subclass's title
 * string into setting_title, and inflates the subclass's content layout into setting_content so
 * that it fills the frame. Subclasses supply both resource IDs, which are read each time the view
 * is created.
 */
package com.welleren.android.client3.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welleren.android.client3.R;

public abstract class SettingBaseFragment extends BaseFragment {

    protected abstract int getTitleResId();

    protected abstract int getContentLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        // wrap content layout with some extras
        View rootView = inflater.inflate(R.layout.fragment_setting_base, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.setting_title);
        FrameLayout contentContainer = (FrameLayout) rootView.findViewById(R.id.setting_content);
        // Inflated with the container as parent but not attached, so it gets FrameLayout params;
        // addView below attaches it with MATCH_PARENT in both directions.
        View content = inflater.inflate(getContentLayoutId(), contentContainer, false);

        title.setText(context.getString(getTitleResId()));
        contentContainer.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }
}
