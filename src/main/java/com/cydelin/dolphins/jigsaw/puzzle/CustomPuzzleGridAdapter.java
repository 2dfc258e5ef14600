/*
 * Supplies the cells of a grid of puzzle previews for one category. Every third cell can instead
 * show a native ad. The constructor lists the file names in the category's asset folder, and
 * getView loads the preview with the same name from the previews folder through Glide. getView
 * also colours each cell by its PuzzleGameState, looked up through getPosition, which skips ad
 * cells. setNativeAds fetches ads from AdHelper, grows the count and redraws. A kilobyte-sized LRU
 * cache and AsyncTask loading through loadBitmap give a second way to fill an ImageView, with
 * AsyncDrawable letting a view's pending load be found and cancelled.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingPhotos;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CustomPuzzleGridAdapter extends BaseAdapter
{
	ArrayList<UnifiedNativeAd> listOfNativeAds;
	Context mContext;
	int count = 0;
	boolean nativeAds = false;
	boolean rewardReady = false;
	private LruCache<String, Bitmap> mMemoryCache;

	LayoutInflater mInflater;
	String []arrayOfImageLocations;
	/**
	 * The names listed from categoryLocationInAssetFolder also index the previews folder, so both
	 * folders need matching names in list order.
	 */
	String[] fileList;
	PuzzleGameState []puzzleGameStates;
	Category currentCategory;

	public CustomPuzzleGridAdapter(Context c, String []arrayOfImageLocations, PuzzleGameState []puzzleGameStates, Category currentCategory, final ArrayList<NativeAd> nativeAds)
	{
		mContext = c;
		this.arrayOfImageLocations=arrayOfImageLocations;
		this.puzzleGameStates=puzzleGameStates;
		// The count starts as the number of puzzles; setNativeAds adds the number of ads.
		this.count = arrayOfImageLocations.length ;
		this.nativeAds = false;
		this.currentCategory = currentCategory;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The cache gets an eighth of the heap limit in kilobytes: a 256 MB limit is 262144 KB,
		// giving a 32768 KB cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		// Set up the cache usaging the LRUCache class
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Cache size will be measured in Kilobytes rather than
				// number of items stored in the cache.
				// getByteCount is only available from API level 12.
				int bitmapByteCount = 0;
				// The size is in kilobytes, so a 200x200 ARGB_8888 bitmap of 160000 bytes counts
				// as 156.
				if (Build.VERSION.SDK_INT < 12)
					bitmapByteCount = (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
				else
					bitmapByteCount = bitmap.getByteCount() / 1024;

				return bitmapByteCount;
			}
		};

		fileList = null;

		AssetManager assetManager = mContext.getAssets();
		try
		{

			// fileList stays null when listing throws, because the IOException is dropped.
			fileList = assetManager
					.list(currentCategory.categoryLocationInAssetFolder);

		} catch (IOException e1) {
		}
	}

	private class NativeItemHolder
	{
		TextView nativeAdTitle;
		Button nativeAdButton;
		MediaView nativeAdCover;
		UnifiedNativeAdView nativeAdHolder;
	}

	public class PuzzleGridItemHolder
	{
		RelativeLayout rlCategoryPreviewHolder;
		ImageView puzzlePreview;
		ImageView puzzleState;
		ImageView puzzleLockedLeyer;
		TextView txtPuzzleLocked;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// flag is 0 at positions 2, 5, 8 and so on, which are the candidate ad cells.
		int flag = (position+1) % 3;
		PuzzleGridItemHolder holder = null;
		NativeItemHolder nativeItemHolder = null;

		//Native ads
		if(flag == 0 && nativeAds && position / 3 < listOfNativeAds.size())
		{
			// A cell becomes an ad only while position / 3 is below the ad count. With 2 ads,
			// positions 2 and 5 show ads, and position 8 shows a puzzle.
			convertView = mInflater.inflate(R.layout.native_grid, null);

			nativeItemHolder = new NativeItemHolder();
			nativeItemHolder.nativeAdTitle = (TextView) convertView.findViewById(R.id.nativeAdTitle);
			nativeItemHolder.nativeAdButton = (Button) convertView.findViewById(R.id.nativeAdButton);
			nativeItemHolder.nativeAdCover = (MediaView) convertView.findViewById(R.id.nativeAdCover);
			nativeItemHolder.nativeAdHolder = (UnifiedNativeAdView) convertView.findViewById(R.id.rlNativeAdRoot);
			convertView.setTag(nativeItemHolder);
		}
		//Preview holder
		else
		{
			convertView = mInflater.inflate(R.layout.puzzle_grid_item, null);
			//Get holder reference
			holder = new PuzzleGridItemHolder();
			holder.rlCategoryPreviewHolder = (RelativeLayout) convertView.findViewById(R.id.rlCategoryPreviewHolder);
			holder.puzzlePreview = (ImageView) convertView.findViewById(R.id.puzzlePreview);
			holder.puzzleState = (ImageView) convertView.findViewById(R.id.puzzleState);
			holder.puzzleLockedLeyer = (ImageView) convertView.findViewById(R.id.puzzleLockedLeyer);
			holder.txtPuzzleLocked = (TextView) convertView.findViewById(R.id.txtPuzzleLocked);
			convertView.setTag(holder);
		}

		//Native ads
		if(flag == 0 && nativeAds && position / 3 < listOfNativeAds.size())
		{
			// Position 2 shows ad 0 and position 5 shows ad 1.
			int adPosition = position / 3;
			nativeItemHolder.nativeAdTitle.setText(listOfNativeAds.get(adPosition).getHeadline());
			nativeItemHolder.nativeAdButton.setText(listOfNativeAds.get(adPosition).getCallToAction());
			nativeItemHolder.nativeAdHolder.setHeadlineView(nativeItemHolder.nativeAdTitle);
			nativeItemHolder.nativeAdHolder.setCallToActionView(nativeItemHolder.nativeAdButton);
			nativeItemHolder.nativeAdHolder.setMediaView(nativeItemHolder.nativeAdCover);
			nativeItemHolder.nativeAdHolder.setNativeAd(listOfNativeAds.get(adPosition));
		}
		//Display puzzle preview
		else
		{
			holder.rlCategoryPreviewHolder.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.HOLDER_WIDTH, UIApplication.HOLDER_WIDTH));
			holder.puzzlePreview.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.ITEM_WIDTH, UIApplication.ITEM_WIDTH));
			holder.puzzleLockedLeyer.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.ITEM_WIDTH, UIApplication.ITEM_WIDTH));

			// The lock text and overlay start hidden; only LOCKED raises them to 0.5 and 0.7
			// alpha.
			ViewHelper.setAlpha(holder.txtPuzzleLocked, 0.0f);
			ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0.0f);

			// Looking the state up through getPosition keeps the ad cells from shifting the puzzle
			// index.
			if(puzzleGameStates[getPosition(position)] == PuzzleGameState.NONE || puzzleGameStates[getPosition(position)] == PuzzleGameState.VIDEO_WATCHED)
			{
				holder.puzzlePreview.setBackgroundColor(Color.WHITE);
				holder.puzzleState.setVisibility(View.INVISIBLE);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0.0f);
			}
			else if(puzzleGameStates[getPosition(position)] == PuzzleGameState.LOCKED)
			{
				holder.puzzlePreview.setBackgroundColor(Color.WHITE);
				holder.puzzleState.setVisibility(View.INVISIBLE);
				holder.puzzleLockedLeyer.setVisibility(View.VISIBLE);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0.7f);
				ViewHelper.setAlpha(holder.txtPuzzleLocked, 0.5f);
			}
			else if(puzzleGameStates[getPosition(position)] == PuzzleGameState.SOLVED)
			{
				holder.puzzlePreview.setBackgroundColor(mContext.getResources().getColor(R.color.puzzle_grid_item_solved));
				holder.puzzleState.setVisibility(View.VISIBLE);
				holder.puzzleState.setImageResource(R.drawable.puzzlesolved);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0.0f);
			}
			else if(puzzleGameStates[getPosition(position)] == PuzzleGameState.PAUSED)
			{
				holder.puzzlePreview.setBackgroundColor(mContext.getResources().getColor(R.color.puzzle_grid_item_paused));
				holder.puzzleState.setVisibility(View.VISIBLE);
				holder.puzzleState.setImageResource(R.drawable.puzzlepaused);
				ViewHelper.setAlpha(holder.puzzleLockedLeyer, 0.0f);
			}

			try
			{
				// The asset URI points at the preview file; the catch repeats the same load once.
				Glide.with(mContext)
						.load(Uri.parse("file:///android_asset/" + currentCategory.categoryPreviewsLocationInAssetFolder + "/" + fileList[getPosition(position)]))
						.into(holder.puzzlePreview);
			}
			catch (Exception e)
			{
				Glide.with(mContext)
						.load(Uri.parse("file:///android_asset/" + currentCategory.categoryPreviewsLocationInAssetFolder + "/" + fileList[getPosition(position)]))
						.into(holder.puzzlePreview);
			}
		}

		return convertView;
	}

	/**
	 * A new task starts unless a load for the same key is already running into this view.
	 */
	public void loadBitmap(String imagePosition, ImageView imageView, int pos) {
		if (cancelPotentialWork(imagePosition, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(imageView, pos);
			task.execute(imagePosition);
		}
	}

	/**
	 * Lets a running task be found from the ImageView that shows this drawable, without the
	 * drawable keeping the task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable
	{
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;


		public AsyncDrawable(Resources res, Bitmap bitmap,
							 BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference =
					new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Returns false only when the view's pending task has the same key. A task with a different
	 * key is cancelled, and true is returned so a new one can start.
	 */
	public static boolean cancelPotentialWork(String imagePosition, ImageView imageView)
	{
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null)
		{
			// data is assigned when doInBackground starts, so a task that has not yet run has an
			// empty key.
			if (bitmapWorkerTask.data.equalsIgnoreCase(imagePosition)) {
				// The same work is already in progress
				return false;
			} else {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			}
		}

		return true;
	}

	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
	{
		public String data ="";

		/**
		 * The view is held weakly, so a pending load does not keep a discarded view in memory.
		 */
		private final WeakReference<ImageView> imageViewReference;
		int position = 0;

		public BitmapWorkerTask(ImageView imageView, int position) {
			imageViewReference = new WeakReference<>(imageView);
			this.position = position;
		}


		@Override
		protected Bitmap doInBackground(String... params) {
			data = params[0];
			// The cache key is the loadBitmap string, while the file comes from fileList at this
			// task's position.
			Bitmap bitmap = getBitmapFromMemCache(String.valueOf(params[0]));
			if (bitmap == null) {
				try
				{
					// The preview is read at ITEM_WIDTH square bounds and tried once more on
					// failure. An exception from the second try is not caught.
					bitmap = ScalingPhotos.readImage(mContext, currentCategory.categoryPreviewsLocationInAssetFolder + File.separatorChar + fileList[position],
							UIApplication.ITEM_WIDTH, UIApplication.ITEM_WIDTH);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					bitmap = ScalingPhotos.readImage(mContext, currentCategory.categoryPreviewsLocationInAssetFolder + File.separatorChar + fileList[position],
							UIApplication.ITEM_WIDTH, UIApplication.ITEM_WIDTH);
				}
				addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The bitmap is set only when loading produced one and the view is still reachable.
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {

					imageView.setImageBitmap(bitmap);
				}

			}
		}

	}


	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
	{
		if (imageView != null)
		{
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof  AsyncDrawable)
			{
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		// The first bitmap stored for a key is kept, and later puts are skipped.
		if (getBitmapFromMemCache(key) == null)
		{
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key)
	{
		return mMemoryCache.get(key);
	}

	//Sets native ad to grid
	public void setNativeAds()
	{
		// mContext must be an Activity for this cast. count grows on every call, so a second call
		// adds the ad count again.
		listOfNativeAds = AdHelper.getInstance((Activity) mContext).getAdMobNativeAds();
		count += listOfNativeAds.size();
		this.nativeAds = true;
		refreshView();
	}

	public void refreshView()
	{
		notifyDataSetChanged();
	}

	public int getPosition(int position)
	{
		// With 2 ads, position 3 maps to 2, 4 to 3, 6 to 4 and 9 to 9 - min(3, 2) = 7. Once the
		// ads run out, the offset stays at the ad count.
		if(nativeAds && position > 2)
			return position - Math.min((position + 1) / 3, listOfNativeAds.size());
		else
			return position;
	}
}
