/*
 * Shows one inflated native_grid page for each UnifiedNativeAd in the list. Each holder looks up
 * its views once, when it is created. On each bind, the headline and call-to-action texts are
 * filled in. These two views and the media view are then registered on the UnifiedNativeAdView
 * before the ad is handed to it.
 */
package com.cydelin.dolphins.jigsaw.puzzle.listviewanimations.appearance;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;

/**
 * The native ad carousel: one page a loaded ad, with its headline, call to action and media.
 */
public class NativeAdsAdapter extends RecyclerView.Adapter<NativeAdsAdapter.NativeAdHolder> {

    private final Activity activity;
    /**
     * The list is kept as passed in, not copied, so later changes to it appear only after the
     * adapter is notified.
     */
    private final ArrayList<UnifiedNativeAd> nativeAds;

    public NativeAdsAdapter(Activity activity, ArrayList<UnifiedNativeAd> nativeAds) {
        this.activity = activity;
        this.nativeAds = nativeAds;
    }

    @Override
    public NativeAdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the page gets its layout params, and attachToRoot is false
        // because RecyclerView adds the page itself.
        View page = LayoutInflater.from(activity).inflate(R.layout.native_grid, parent, false);
        return new NativeAdHolder(page);
    }

    @Override
    public void onBindViewHolder(NativeAdHolder holder, int position) {
        UnifiedNativeAd ad = nativeAds.get(position);
        holder.nativeAdTitle.setText(ad.getHeadline());
        holder.nativeAdButton.setText(ad.getCallToAction());
        holder.nativeAdHolder.setHeadlineView(holder.nativeAdTitle);
        holder.nativeAdHolder.setCallToActionView(holder.nativeAdButton);
        holder.nativeAdHolder.setMediaView(holder.nativeAdCover);
        // The ad is set last, after its asset views are registered on the ad view.
        holder.nativeAdHolder.setNativeAd(ad);
    }

    @Override
    public int getItemCount() {
        return nativeAds.size();
    }

    static class NativeAdHolder extends RecyclerView.ViewHolder {
        final TextView nativeAdTitle, nativeAdButton;
        final MediaView nativeAdCover;
        final UnifiedNativeAdView nativeAdHolder;

        NativeAdHolder(View itemView) {
            super(itemView);
            nativeAdTitle = (TextView) itemView.findViewById(R.id.nativeAdTitle);
            nativeAdButton = (TextView) itemView.findViewById(R.id.nativeAdButton);
            nativeAdCover = (MediaView) itemView.findViewById(R.id.nativeAdCover);
            // In native_grid, rlNativeAdRoot must be a UnifiedNativeAdView, or this cast fails.
            nativeAdHolder = (UnifiedNativeAdView) itemView.findViewById(R.id.rlNativeAdRoot);
        }
    }
}
