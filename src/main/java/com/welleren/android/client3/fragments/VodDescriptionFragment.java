/*
 * Shows the details of the current video-on-demand item and starts its playback. Arrow taps and
 * horizontal swipes return to the VOD mode of HomeActivityV2. onViewCreated first fills the text
 * and poster from getters on the host activity. setContent then overwrites them from App's current
 * VOD channel and starts the player, so the host must be a HomeActivityV2 and App must hold a
 * current VOD item.
 */
package com.welleren.android.client3.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.rest.model.response_bodies.Derivatives;
import com.welleren.android.client3.rest.model.response_bodies.VodResponse;
import com.welleren.android.client3.utils.SwipeTouchListener;

public class VodDescriptionFragment extends BaseFragment {
    private TextView titleView;
    private TextView timingView;
    private TextView descriptionView;
    private ImageView leftArrowView;
    private ImageView rightArrowView;
    private ImageView posterView;
    private LinearLayout parentLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vod_description, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) view.findViewById(R.id.title);
        timingView = (TextView) view.findViewById(R.id.timing);
        descriptionView = (TextView) view.findViewById(R.id.description);
        leftArrowView = (ImageView) view.findViewById(R.id.vod_now_playing_arrow_left);
        rightArrowView = (ImageView) view.findViewById(R.id.vod_now_playing_arrow_right);
        posterView = (ImageView) view.findViewById(R.id.vod_poster);
        // These first values come from the activity; setContent below replaces them with the
        // fields of App's current VOD item.
        titleView.setText(((HomeActivityV2) getActivity()).getCurrentTitle());
        timingView.setText(((HomeActivityV2) getActivity()).getCurrentRuntime());
        descriptionView.setText(((HomeActivityV2) getActivity()).getCurrentSummary());

        Picasso.with(getActivity()).load(((HomeActivityV2) getActivity()).getCurrentPoster()).into(posterView);

        parentLayout = (LinearLayout) view.findViewById(R.id.vod_desc_parent);

        rightArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivityV2) getActivity()).showVodMode();
            }
        });

        leftArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivityV2) getActivity()).showVodMode();
            }
        });

        // Only left and right swipes react, both returning to VOD mode; up and down swipes are
        // ignored.
        parentLayout.setOnTouchListener(new SwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeUp() {
            }

            @Override
            public void onSwipeRight() {
                ((HomeActivityV2) getActivity()).showVodMode();
            }

            @Override
            public void onSwipeLeft() {
                ((HomeActivityV2) getActivity()).showVodMode();
            }

            @Override
            public void onSwipeDown() {
            }
        });

        setContent();
    }

    /**
     * Picks the stream file from the item's derivatives at the app's bitrate position; for
     * example, position 1 plays the second derivative's file. The position must be below the list
     * size or get throws. The shared player controller then receives the media id, that URL, 0L,
     * false, the full derivatives list and the item id, and the text and poster are refreshed from
     * the same item.
     */
    private void setContent() {
        VodResponse currentProgram = App.getInstance()
                .getCurrentVodChannel();

        String url = ((Derivatives) currentProgram.getDerivatives().get(
                App.getInstance()
                        .getBitratePosition()))
                .getFile();

        HomeActivityV2.playerController.playVod(currentProgram.getMediaId(), url, 0L, false, App
                        .getInstance()
                        .getCurrentVodChannel().getDerivatives()
                , App.getInstance().getCurrentVodChannel().getId());
        titleView.setText(currentProgram.getTitle());
        timingView.setText(currentProgram.getRuntime());
        descriptionView.setText(currentProgram.getSummary());

        Picasso.with(getActivity()).load(currentProgram.getPoster()).into(posterView);

    }
}
