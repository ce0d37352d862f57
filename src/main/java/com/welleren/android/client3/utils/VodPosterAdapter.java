/*
 * Shows VOD posters in a RecyclerView, one vod_recycler_row per VodResponse in the list.
 * Constructing the adapter hides HomeActivityV2's coming-up view and current-show panel, so those
 * static views must exist before it is created. onBindViewHolder hands each item and its
 * VodViewHolder to bindPoster. bindPoster loads the poster into the row's thumbnail with Picasso
 * and shows the launcher icon until the image arrives.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.HomeActivityV2;
import com.welleren.android.client3.rest.model.response_bodies.VodResponse;

import java.util.ArrayList;

public class VodPosterAdapter extends RecyclerView.Adapter {

    private ArrayList<VodResponse> vodList;

    private Context context ;

    public VodPosterAdapter(ArrayList<VodResponse> dataList, Context context) {
        // The list is held, not copied, so later changes to it appear once RecyclerView is
        // notified.
        this.vodList = dataList;
        this.context = context;

        HomeActivityV2.comingUpView.setVisibility(View.GONE);
        HomeActivityV2.currentShowPanel.setVisibility(View.GONE);

    }

    @Override
    public VodPosterAdapter.VodViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vod_recycler_row, parent, false);

        final VodViewHolder holder = new VodViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        bindPoster((VodResponse) vodList.get(position), (VodViewHolder) holder, position);
    }

    // get dynamic item size
    @Override
    public int getItemCount() {
        // The count is read from the held list each time RecyclerView asks.
        return vodList.size();
    }

    public static class VodViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnailView;

        public VodViewHolder(View view) {
            super(view);

            thumbnailView = (ImageView) view.findViewById(R.id.image_thumbnail);
        }
    }

    private void bindPoster(VodResponse movie, VodViewHolder holder, int position) {

        ImageView postertView = holder.thumbnailView;

        Picasso.with(context)
                .load(movie.getPoster())
                .placeholder(R.mipmap.ic_launcher)
                .into(postertView);


    }
}
