/*
 * Shows the screen that follows a solved puzzle, with the elapsed time, the move count, a preview
 * of the puzzle image and buttons to quit, share the app, browse more puzzles or save the image.
 * On smaller screens a SpotlightView first plays a mask animation, and the content is only
 * revealed when it ends. Saving checks the storage permission, asks for it when missing and
 * resumes through onRequestPermissionsResult, then writes a JPEG on a background SaveImageTask.
 * Bitmaps held in static fields of SpotlightView and UIApplication are recycled in onStop once the
 * activity is finishing.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelin.dolphins.jigsaw.puzzle.modelview.SpotlightView;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

/**
 * Reads its shared state from static fields on UIApplication (screen size, selected puzzle, move
 * count) and writes back only the puzzleUpdated flag and the recycled bitmaps.
 */
public class PuzzleSolvedActivity extends Activity {

    TextView txtPuzzleSloved,txtElispedTime,txtNumOfMoves;
    ImageView btnQuit,btnShare,btnMorePuzzles,btnSaveImage,btnChangeBgd,imgPreview;
    RelativeLayout rlRoot;
    Bitmap imgPreviewBitmap;
    /**
     * Request code tying askForExternalStorage to the matching case in onRequestPermissionsResult.
     */
    final int PERMISSION_CODE = 232;
    /**
     * True while the spotlight animation set runs; onBackPressed ignores presses until
     * onAnimationEnd clears it.
     */
    boolean lockedForAnimation = false;
    /**
     * Set on the first save press and cleared only in onResume, so further presses are ignored
     * until the activity resumes again.
     */
    boolean lockedForSavePressed = false;

    /**
     * Called by the SpotlightView setup callback, so the views are already laid out and their
     * left, right, top and bottom values are usable.
     */
    private void createAnimation(final SpotlightView spotlight){
        View start = findViewById(R.id.txtElispedTime);
        View end = findViewById(R.id.txtMoves);

        final float startX = start.getLeft();
        // The mask starts three times the height of the two stat lines, e.g. start top 400 and end
        // bottom 500 give computeMaskScale(300), and the first stage then grows it by the same
        // factor of 3.
        final int scale = 3;
        final float startY = UIApplication.screenHeight / 2;
        final float startScale = spotlight.computeMaskScale((end.getBottom() - start.getTop())*scale);
        // The mask begins at the right edge of whichever stat line is wider and sweeps left to
        // startX, at half the screen height.
        final float endX = Math.max(start.getRight(), end.getRight());

        spotlight.setMaskX(endX);
        spotlight.setMaskY(startY);
        // Fades the spotlight view in before the animated stages start.
        ViewPropertyAnimator.animate(spotlight).alpha(1f);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animMoveToStartPoint = ObjectAnimator.ofFloat(spotlight, "maskX", endX, startX);
                animMoveToStartPoint.setDuration(1000);

                // Runs together with the sweep to startX, so both finish after 1000 ms, and every
                // later stage is keyed off this one.
                ObjectAnimator animScaleToStartValue = ObjectAnimator.ofFloat(spotlight, "maskScale", startScale, startScale * scale);
                animScaleToStartValue.setDuration(1000);

                ObjectAnimator animMovetoCenterX = ObjectAnimator.ofFloat(spotlight, "maskX", spotlight.getWidth() / 2f);
                animMovetoCenterX.setDuration(600);

                ObjectAnimator animMovetoCenterY = ObjectAnimator.ofFloat(spotlight, "maskY", spotlight.getHeight() / 2f);
                animMovetoCenterY.setDuration(600);

                // The final scale is computed from 1.7 times the larger of the view's width and
                // height, so the mask ends well past the view's bounds.
                ObjectAnimator animScaleToEndValue = ObjectAnimator.ofFloat(spotlight, "maskScale", spotlight.computeMaskScale(Math.max(spotlight.getHeight(), spotlight.getWidth()) * 1.7f));
                animScaleToEndValue.setDuration(1000);

                ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(spotlight, "rotationZ",  0f, 360f);
                rotateAnimation.setDuration(1000);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(animMoveToStartPoint).with(animScaleToStartValue);
                // These three play at the same time once the first stage ends: the mask recentres
                // in 600 ms while it grows for 1000 ms, giving about 2000 ms in all.
                animatorSet.play(animMovetoCenterX).after(animScaleToStartValue);
                animatorSet.play(animMovetoCenterY).after(animScaleToStartValue);
                animatorSet.play(animScaleToEndValue).after(animScaleToStartValue);
                animatorSet.start();
                // Set right after start on the UI thread, before any back press in this runnable
                // could be handled, so back is blocked for the whole sequence.
                lockedForAnimation = true;
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Reveals the hidden content and removes the spotlight only once every
                        // stage has ended; the interstitial is shown afterwards.
                        PuzzleSolvedActivity.this.findViewById(R.id.content).setVisibility(View.VISIBLE);
                        PuzzleSolvedActivity.this.findViewById(R.id.spotlight).setVisibility(View.GONE);
                        lockedForAnimation = false;
                        //Show admob interstitial
                        AdHelper.getInstance(PuzzleSolvedActivity.this).showInterstitalForActionName("interstitialOnSolved");                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puzzle_solved);

        RelativeLayout rlAdHolder = (RelativeLayout)findViewById(R.id.rlAdViewHolder);
        AdHelper.getInstance(this).addAdMobBanner(rlAdHolder);

        final SpotlightView spotlight = (SpotlightView)findViewById(R.id.spotlight);

        // Screens above 1100 px wide or 1950 px tall skip the animation and show the content at
        // once; a 1080x1920 screen runs it, a 1440x2560 one does not.
        if (UIApplication.screenWidth > 1100 || UIApplication.screenHeight > 1950) {
            this.findViewById(R.id.content).setVisibility(View.VISIBLE);
            this.findViewById(R.id.spotlight).setVisibility(View.GONE);
        }else
        {
            spotlight.setAnimationSetupCallback(new SpotlightView.AnimationSetupCallback() {
                @Override
                public void onSetupAnimation(SpotlightView spotLight) {
                    createAnimation(spotLight);
                }
            });
        }

		// Needs the launching intent to carry extras with an "elapsedChrono" string; getExtras()
		// is dereferenced without a check.
		String elispedChronoString = getIntent().getExtras().getString("elapsedChrono");
        // Integer math, so 1080 px gives 864 and fractions are dropped.
        int imgWidth = (UIApplication.screenWidth * 8) /10;

        //Scale and load selected puzzle to imgPreview
        if(UIApplication.selectedPuzzleGame != null)
        {
            // The preview is always square with its side set to 80% of the screen width.
            imgPreviewBitmap = ScalingUtilities.createScaledBitmapFromAsset(this.getApplicationContext(), UIApplication.selectedPuzzleGame.puzzleGameLocation, imgWidth, imgWidth, ScalingUtilities.ScalingLogic.FIT);

            imgPreview = (ImageView)findViewById(R.id.imgPreview);
            imgPreview.setImageBitmap(imgPreviewBitmap);
        }

        // The tiled background is applied only when the root layout is found.
        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);

        if(rlRoot != null)
            ((UIApplication)this.getApplicationContext()).loadTiledBackground(rlRoot, false);

        //Set custom font to text view title
        txtPuzzleSloved = (TextView)findViewById(R.id.txtPuzzleSloved);
        ((UIApplication)this.getApplicationContext()).setCustomFontText(txtPuzzleSloved, true);

        txtElispedTime = (TextView)findViewById(R.id.txtElispedTime);
        // Shows the chrono string as passed in, with no reformatting, after the localised label.
        txtElispedTime.setText(this.getString(R.string.txt_time) + " " + elispedChronoString);

        txtNumOfMoves = (TextView)findViewById(R.id.txtMoves);
        // The move count comes from the static UIApplication.numOfMoves, not from the intent.
        txtNumOfMoves.setText(this.getString(R.string.txt_numberOfMoves) + " " + UIApplication.numOfMoves);

        btnQuit = (ImageView)findViewById(R.id.btnClose);
        btnShare = (ImageView)findViewById(R.id.imgShare);
        btnMorePuzzles = (ImageView)findViewById(R.id.imgMorePuzzles);
        btnSaveImage = (ImageView)findViewById(R.id.imgSavePicture);

        btnMorePuzzles.setOnClickListener(new View.OnClickListener() {
            // Held as a field of the listener so the fallback branch can reuse the variable.
            Intent i = null;
            @Override
            public void onClick(View v) {
                ((UIApplication)PuzzleSolvedActivity.this.getApplicationContext()).playSound(112);
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://search?q=pub:" + PuzzleSolvedActivity.this.getString(R.string.morePuzzlesDevelopersName)));
                // First tries the store app's search by publisher; if that throws, a web search
                // for the same publisher is tried, and only if both fail is an error toast shown.
                try {
                    startActivity(i);
                } catch (Exception e) {
                    try {
                        i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + PuzzleSolvedActivity.this.getString(R.string.morePuzzlesDevelopersName)));
                        startActivity(i);
                    } catch (Exception e2) {
                        Toast.makeText(PuzzleSolvedActivity.this.getApplicationContext(), PuzzleSolvedActivity.this.getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
	
        btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((UIApplication)PuzzleSolvedActivity.this.getApplicationContext()).playSound(112);
				// Shares plain text only, the store page link built from this app's own package
				// name, so every install shares the same link.
				Intent share = new Intent(Intent.ACTION_SEND);
		        share.setType("text/plain");
		        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());

		        try {
		                // A null chooser title leaves the platform's default; any failure to start
		                // it becomes a toast.
		                startActivity(Intent.createChooser(share, null));
		        } catch (Exception e) {
				  		Toast.makeText(PuzzleSolvedActivity.this.getApplicationContext(), getString(R.string.share_error), Toast.LENGTH_SHORT).show();
		        }
		}
		});

        btnSaveImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!lockedForSavePressed) {
                    lockedForSavePressed = true;
                    ((UIApplication) PuzzleSolvedActivity.this.getApplicationContext()).playSound(112);
                    try {
                        // With the permission granted the save starts at once; otherwise the
                        // request is made and saving resumes from onRequestPermissionsResult.
                        if (checkExternalStorage()) {
                            saveImage();
                        } else {
                            askForExternalStorage();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btnQuit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((UIApplication)PuzzleSolvedActivity.this.getApplicationContext()).playSound(112);
				// Sets the shared puzzleUpdated flag, as onBackPressed does, before closing.
				UIApplication.puzzleUpdated = true;

                finish();
			}
		});
	}

    @Override
    public void onResume(){
        super.onResume();
        // Ads are reloaded in ACTION_AD_ONLY mode on each resume.
        AdHelper.getInstance(this).onReload(AdHelper.ACTION_AD_ONLY);
        // Returning to the activity unlocks the save button for another press.
        lockedForSavePressed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ads are told to stop on every stop, while the bitmaps are only freed when the activity
        // is really finishing.
        AdHelper.getInstance(this).onStop();
        // Only on finishing, so a stop caused by leaving temporarily keeps the preview and the
        // shared bitmaps usable on return.
        if(isFinishing()){

            if (imgPreviewBitmap != null) {
                imgPreviewBitmap.recycle();
            }
            imgPreviewBitmap = null;

            // The SpotlightView bitmaps are static, so they are nulled after recycle to keep them
            // from being drawn or recycled again.
            if (SpotlightView.firstBitmap != null) {
                SpotlightView.firstBitmap.recycle();
                SpotlightView.firstBitmap = null;
            }

            if (SpotlightView.secondBitmap != null) {
                SpotlightView.secondBitmap.recycle();
                SpotlightView.secondBitmap = null;
            }

            if (SpotlightView.mTargetBitmap != null) {
                SpotlightView.mTargetBitmap.recycle();
                SpotlightView.mTargetBitmap = null;
            }

            // UIApplication bitmaps are also checked with isRecycled before recycling, and nulled
            // either way.
            if (UIApplication.bluredBitmap != null) {
                if (!UIApplication.bluredBitmap.isRecycled()) {
                    UIApplication.bluredBitmap.recycle();
                }
            }
            UIApplication.bluredBitmap = null;

            if (UIApplication.puzzleGameImage != null) {
                if (!UIApplication.puzzleGameImage.isRecycled()) {
                    UIApplication.puzzleGameImage.recycle();
                }
            }
            UIApplication.puzzleGameImage = null;

            // Only requests a collection after the large bitmaps are released; the runtime may
            // ignore it.
            System.gc();
        }
    }

    @Override
    public void onBackPressed() {
        if (!lockedForAnimation) {
            UIApplication.puzzleUpdated = true;
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Carries the save outcome from the worker thread to onPostExecute: success flag plus the
     * message to show.
     */
    public class SaveStateObject
    {
        public boolean saveState;
        public String saveStateMessage;

        public SaveStateObject(boolean saveState, String saveStateMessage)
        {
            this.saveState = saveState;
            this.saveStateMessage = saveStateMessage;
        }
    }

    /**
     * Takes no arguments; everything it needs comes from the activity and UIApplication statics.
     */
    public class SaveImageTask extends AsyncTask<String, Void, SaveStateObject> {
        /**
         * Starts as a failure with an empty message, and every catch branch below keeps saveState
         * false.
         */
        public SaveStateObject tempSso = new SaveStateObject(false, "");
        @Override
        protected SaveStateObject doInBackground(String... args) { try {
            // Makes sure the public Pictures directory exists before the app's subfolder, named by
            // the save_folder string, is created inside it.
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).mkdirs();

            String saveFolder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES)
                    + File.separator +getString(R.string.save_folder);
            File mediaDirectory = new File(saveFolder);
            mediaDirectory.mkdirs();
            // The name depends only on category and puzzle ID, so saving the same puzzle again
            // overwrites the earlier file.
            String fileName = createFileName();

            File file = new File(mediaDirectory, fileName);
            OutputStream fout = new FileOutputStream(file);
            // The saved image is a square of screenWidth on each side, fitted from the puzzle
            // asset. The worker keeps its own bitmap, so onStop on the UI thread cannot recycle
            // it mid-save; it is recycled once written.
            Bitmap bitmapToSave = ScalingUtilities.createScaledBitmapFromAsset(getApplicationContext(), UIApplication.selectedPuzzleGame.puzzleGameLocation, UIApplication.screenWidth, UIApplication.screenWidth, ScalingUtilities.ScalingLogic.FIT);
            // JPEG at quality 100, the highest the encoder accepts.
            bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
            bitmapToSave.recycle();

            tempSso.saveStateMessage = getString(R.string.successfully_saved_prefix) + ' ' + fileName + ' ' + getString(R.string.successfully_saved_sufix);
            tempSso.saveState = true;

            // Registers the new file with the media scanner so it appears in gallery apps; the
            // completion callback does nothing.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

        } catch (FileNotFoundException e) {
            tempSso.saveState = false;
            tempSso.saveStateMessage = e.getMessage();
            e.printStackTrace();
        } catch (IOException e) {
            tempSso.saveState = false;
            tempSso.saveStateMessage = e.getMessage();
            e.printStackTrace();
        } catch (Exception e) {
            tempSso.saveState = false;
            tempSso.saveStateMessage = e.getMessage();
            e.printStackTrace();
        }
        return tempSso;
        }

        @Override
        protected void onPostExecute(SaveStateObject sso) {
            // On failure the exception text stored in the result is not shown; a fixed localised
            // error is used instead.
            if(sso.saveState)
            {
                Toast.makeText(PuzzleSolvedActivity.this, sso.saveStateMessage, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(PuzzleSolvedActivity.this, getString(R.string.save_image_error), Toast.LENGTH_SHORT).show();
            }

            // The interstitial is shown after every save attempt, successful or not.
            AdHelper.getInstance(PuzzleSolvedActivity.this).showInterstitalForActionName("interstitialOnSolved");
        }
    }

    /**
     * Numbers the puzzle from one, e.g. category "Animals" with puzzleGameID 4 gives
     * "Animals_puzzle5.jpg".
     */
    public String createFileName()
    {
        return UIApplication.selectedPuzzleGame.puzzleGameCategory.categoryName +"_puzzle" + (UIApplication.selectedPuzzleGame.puzzleGameID + 1) + ".jpg";
    }

    /**
     * Starts the task only when external storage is mounted; otherwise shows the unmounted toast
     * and writes nothing.
     */
    public void saveImage() throws InterruptedException, ExecutionException
    {
        if(isSdPresent())
        {
            new SaveImageTask().execute();
        }else
        {
            Toast.makeText(this, getString(R.string.sdcard_unmounted), Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Only the fully mounted, writable state counts; a read-only mount returns false.
	 */
	public boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

    public boolean checkExternalStorage() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE under PERMISSION_CODE whether or not a rationale would be
     * shown; the answer arrives in onRequestPermissionsResult.
     */
    public void askForExternalStorage() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_CODE);
        } else {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only PERMISSION_CODE is handled; other request codes are ignored.
        switch (requestCode) {
            case PERMISSION_CODE: {
                //User authorized the use of external storage
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Re-enters the save path directly, still subject to the mount check in
                        // saveImage.
                        saveImage();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(this, "Permission denied.",
                            Toast.LENGTH_SHORT).show();

                }
                break;
            }
        }
    }

}
