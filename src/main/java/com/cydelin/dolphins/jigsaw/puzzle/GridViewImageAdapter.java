/*
 * Fills a RecyclerView grid with puzzle preview images from the app's assets and, once
 * setNativeAds has run, places AdMob native ad cells among them. The constructor lists the
 * category's asset folder. Each puzzle cell then loads the file of the same name from the preview
 * folder through Glide and styles itself from the matching PuzzleGameState. getItemViewType
 * decides which adapter positions are ad cells, getPosition maps the other positions back to
 * puzzle indexes, and size holds the total row count including ads. setNativeAds is meant to run
 * once, after construction; it enlarges size and rebinds every row.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;
import java.util.ArrayList;

public class GridViewImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity context;
    /**
     * Total number of grid rows, which getItemCount returns. It starts as the puzzle count and
     * grows by the number of ad rows when setNativeAds runs.
     */
    private int size;
    private OnItemClickListener listener;
    private LruCache<String, Bitmap> mMemoryCache;
    Category currentCategory;
    String[] arrayOfImageLocations;
    PuzzleGameState[] puzzleGameStates;
    /**
     * File names in the category asset folder, indexed by puzzle index. It stays null if listing
     * the folder throws.
     */
    String[] fileList;
    /**
     * Both are read from integer resources in setNativeAds. Ad rows sit at positions that are at
     * least nativeStart and divisible by nativeSkip.
     */
    int nativeSkip, nativeStart;
    private ArrayList<UnifiedNativeAd> listOfNativeAds;
    private int bgNo;
    private int nativeNo;
    /**
     * False until setNativeAds succeeds. While it is false, every row is a puzzle and each
     * position equals its puzzle index.
     */
    boolean nativeAds = false;

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    /**
     * The states array is kept as the same object, so callers can change entries and call
     * refreshView to redraw.
     */
    public GridViewImageAdapter(Activity context, String[] arrayOfImageLocations, PuzzleGameState[] puzzleGameStates, Category currentCategory, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.size = arrayOfImageLocations.length;
        this.currentCategory = currentCategory;
        this.puzzleGameStates = puzzleGameStates;
        AssetManager mgr = context.getAssets();
        fileList = null;
        try {
            // These names are later looked up inside the preview folder, so both folders need the
            // same file names, and their indexes must line up with puzzleGameStates.
            fileList = mgr.list(currentCategory.categoryLocationInAssetFolder);
        } catch (IOException e) {
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an ad cell and type 0 a puzzle cell. With nativeStart 4 and nativeSkip 5,
        // positions 5, 10 and 15 are ads, while position 0 stays a puzzle because it is below
        // nativeStart.
        if (!nativeAds || position < nativeStart) {
            return 0;
        }
        if (position % nativeSkip == 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                // Inflating with a null parent drops the XML root's layout params, which is why
                // onBindViewHolder sets explicit sizes on the views.
                View nativeItemLayout =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.native_grid, null);
                return new NativeItemHolder(nativeItemLayout);
            case 0:
                View puzzleItemLayout =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.puzzle_grid_item, null);
                return new PuzzleGridItemHolder(puzzleItemLayout);
            default:
                // Any other view type gets no holder.
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                PuzzleGridItemHolder puzzleGridItemHolder = (PuzzleGridItemHolder) holder;
                // Converts the adapter position into the puzzle index used for the state, the file
                // name and the click callback.
                int realPosition = getPosition(position);
                puzzleGridItemHolder.rlCategoryPreviewHolder.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.HOLDER_WIDTH, UIApplication.HOLDER_WIDTH));
                puzzleGridItemHolder.puzzlePreview.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.ITEM_WIDTH, UIApplication.ITEM_WIDTH));
                puzzleGridItemHolder.puzzleLockedLeyer.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.ITEM_WIDTH, UIApplication.ITEM_WIDTH));
                // Holders are recycled, so the lock overlay and its label are hidden first, and
                // each state branch below re-applies only what it needs.
                ViewHelper.setAlpha(puzzleGridItemHolder.txtPuzzleLocked, 0.0f);
                ViewHelper.setAlpha(puzzleGridItemHolder.puzzleLockedLeyer, 0.0f);

                if (puzzleGameStates[realPosition] == PuzzleGameState.PAUSED) {
                    puzzleGridItemHolder.puzzlePreview.setBackgroundColor(context.getResources().getColor(R.color.puzzle_grid_item_paused));
                    puzzleGridItemHolder.puzzleState.setVisibility(View.VISIBLE);
                    puzzleGridItemHolder.puzzleState.setImageResource(R.drawable.puzzlepaused);
                    ViewHelper.setAlpha(puzzleGridItemHolder.puzzleLockedLeyer, .0f);
                } else if (puzzleGameStates[realPosition] == PuzzleGameState.SOLVED) {
                    puzzleGridItemHolder.puzzlePreview.setBackgroundColor(context.getResources().getColor(R.color.puzzle_grid_item_solved));
                    puzzleGridItemHolder.puzzleState.setVisibility(View.VISIBLE);
                    puzzleGridItemHolder.puzzleState.setImageResource(R.drawable.puzzlesolved);
                    ViewHelper.setAlpha(puzzleGridItemHolder.puzzleLockedLeyer, .0f);
                } else if (puzzleGameStates[realPosition] == PuzzleGameState.NONE || puzzleGameStates[realPosition] == PuzzleGameState.VIDEO_WATCHED) {
                    puzzleGridItemHolder.puzzlePreview.setBackgroundColor(Color.WHITE);
                    puzzleGridItemHolder.puzzleState.setVisibility(View.INVISIBLE);
                    ViewHelper.setAlpha(puzzleGridItemHolder.puzzleLockedLeyer, .0f);
                } else if (puzzleGameStates[realPosition] == PuzzleGameState.LOCKED) {
                    puzzleGridItemHolder.puzzlePreview.setBackgroundColor(Color.WHITE);
                    puzzleGridItemHolder.puzzleState.setVisibility(View.INVISIBLE);
                    puzzleGridItemHolder.puzzleLockedLeyer.setVisibility(View.VISIBLE);
                    ViewHelper.setAlpha(puzzleGridItemHolder.puzzleLockedLeyer, .7f);
                    ViewHelper.setAlpha(puzzleGridItemHolder.txtPuzzleLocked, .5f);
                }

                // The URI joins the preview folder with the name listed from the category folder.
                // If any exception is thrown, the identical load is tried a second time.
                try {
                    Glide.with(context)
                            .load(Uri.parse("file:///android_asset/" + currentCategory.categoryPreviewsLocationInAssetFolder + "/" + fileList[realPosition]))
                            .into(puzzleGridItemHolder.puzzlePreview);
                } catch (Exception ex) {
                    Glide.with(context)
                            .load(Uri.parse("file:///android_asset/" + currentCategory.categoryPreviewsLocationInAssetFolder + "/" + fileList[realPosition]))
                            .into(puzzleGridItemHolder.puzzlePreview);
                }

                // The listener receives the puzzle index rather than the adapter position, so
                // callers never see the offsets caused by ad rows.
                puzzleGridItemHolder.bind(listener, realPosition);
                break;
            case 1:
                // Ads are chosen round-robin by adapter position; with three loaded ads, position
                // 10 uses ad 1.
                int nativePosition = position % nativeNo;
                NativeItemHolder nativeItemHolder = (NativeItemHolder) holder;
                UnifiedNativeAd ad = listOfNativeAds.get(nativePosition);
                nativeItemHolder.nativeAdTitle.setText(ad.getHeadline());
                nativeItemHolder.nativeAdButton.setText(ad.getCallToAction());
                nativeItemHolder.nativeAdHolder.setHeadlineView(nativeItemHolder.nativeAdTitle);
                nativeItemHolder.nativeAdHolder.setCallToActionView(nativeItemHolder.nativeAdButton);
                nativeItemHolder.nativeAdHolder.setMediaView(nativeItemHolder.nativeAdCover);
                // The headline, call-to-action and media views are registered before the ad is
                // set, so the native ad view can link them to this ad.
                nativeItemHolder.nativeAdHolder.setNativeAd(ad);
                nativeItemHolder.nativeAdHolder.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.ITEM_WIDTH, UIApplication.ITEM_WIDTH));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return size;
    }

    public void setNativeAds() {
        // This runs only once: the flag blocks repeat calls, and the size check skips the call if
        // size no longer equals the puzzle count.
        if (nativeAds == false) {
            if (size == puzzleGameStates.length) {
                listOfNativeAds = AdHelper.getInstance(context).getAdMobNativeAds();
                nativeSkip = context.getResources().getInteger(R.integer.nativeGridSkip);
                nativeStart = context.getResources().getInteger(R.integer.nativeGridStart);
                nativeNo = listOfNativeAds.size();
                int itemCount = size;
                // An ad row follows the first nativeSkip puzzles, then every nativeSkip - 1
                // puzzles. With 20 puzzles and nativeSkip 5 this gives 19 / 4 = 4, so the grid
                // grows to 24 rows.
                int skipped = (itemCount - 1) / (nativeSkip - 1);
                size = itemCount + skipped;
                nativeAds = true;
                // Row count and view types change for the whole grid, so the entire data set is
                // reported as changed.
                refreshView();
            }
        }
    }

    public void refreshView() {
        notifyDataSetChanged();
    }

    public int getPosition(int position) {
        // Subtracts one for each ad row at or below the position. With nativeStart 4 and
        // nativeSkip 5, position 6 gives 6 - 1 = 5 and position 11 gives 11 - 2 = 9.
        if (!nativeAds || position <= nativeStart) {
            return position;
        }

        return position - (position / nativeSkip);
    }

    /**
     * Puzzle cell with a square holder, a preview image, a state badge, and a lock overlay with a
     * text label.
     */
    public class PuzzleGridItemHolder extends RecyclerView.ViewHolder {
        ImageView puzzlePreview, puzzleState, puzzleLockedLeyer;
        RelativeLayout rlCategoryPreviewHolder;
        TextView txtPuzzleLocked;

        public PuzzleGridItemHolder(final View itemView) {
            super(itemView);

            rlCategoryPreviewHolder = (RelativeLayout) itemView.findViewById(R.id.rlCategoryPreviewHolder);
            puzzlePreview = (ImageView) itemView.findViewById(R.id.puzzlePreview);
            puzzleState = (ImageView) itemView.findViewById(R.id.puzzleState);
            puzzleLockedLeyer = (ImageView) itemView.findViewById(R.id.puzzleLockedLeyer);
            txtPuzzleLocked = (TextView) itemView.findViewById(R.id.txtPuzzleLocked);
        }

        /**
         * Replaces any listener set by an earlier binding, so a recycled holder reports only the
         * puzzle index it was last bound to.
         */
        public void bind(final OnItemClickListener listener, final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position);
                }
            });
        }

    }

    /**
     * Ad cell whose root is a UnifiedNativeAdView, holding title, button and media child views
     * that onBindViewHolder registers with the ad.
     */
    private class NativeItemHolder extends RecyclerView.ViewHolder {
        TextView nativeAdTitle, nativeAdButton;
        MediaView nativeAdCover;
        UnifiedNativeAdView nativeAdHolder;

        public NativeItemHolder(View itemView) {
            super(itemView);
            nativeAdTitle = (TextView) itemView.findViewById(R.id.nativeAdTitle);
            nativeAdButton = (TextView) itemView.findViewById(R.id.nativeAdButton);
            nativeAdCover = (MediaView) itemView.findViewById(R.id.nativeAdCover);
            nativeAdHolder = (UnifiedNativeAdView) itemView.findViewById(R.id.rlNativeAdRoot);
        }
    }

}
