/*
 * Pause screen shown over a running puzzle: it shows the puzzle image, the elapsed time passed in
 * the "elapsedChrono" extra and the move count, and offers quit, resume, sound, background, share
 * and store-search buttons. Half a second after creation, blurEffect swaps in the blurred bitmap
 * and sets lockedForBlur, which blocks quit, resume and back for one more second. Quit and back
 * set UIApplication.puzzleUpdated and return RESULT_OK, while resume just finishes, so the caller
 * can tell the two apart. Both ad callbacks add only the banner.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;

/**
 * Shows what to be shown in Paused Puzzle Game Screen
 */
public class PausedPuzzleGameActivity extends Activity implements AdHelper.AdsListener {

    ImageView imgPreview;
    TextView txtPaused, txtElispedTime, txtNumOfMoves;
    ImageView btnQuit, btnResume, btnSound, btnChangeBgd, btnShare, btnMorePuzzles;
    RelativeLayout rlRoot;
    /**
     * True from the blur until one second later. Quit and resume play a different sound instead of
     * acting, and back is ignored.
     */
    boolean lockedForBlur = false;

    /**
     * Shows the blurred preview and blocks the buttons for a second
     */
    void blurEffect() {
        lockedForBlur = true;
        // The swap is skipped if there is no blurred bitmap or it has been recycled, but the lock
        // is still applied.
        if (UIApplication.bluredBitmap != null && !UIApplication.bluredBitmap.isRecycled()) {
            ((UIApplication) getApplicationContext()).playSound(122);
            imgPreview.setImageBitmap(UIApplication.bluredBitmap);
        }
        // One interval of 1000 ms, so only onFinish matters: it clears the lock a second after the
        // blur.
        new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                lockedForBlur = false;
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paused_puzzle_game);
        AdHelper.getInstance(this).initializeAdMobNative(this, getResources().getInteger(R.integer.nativeNo));


        // Only onFinish is used, so the blur appears 500 ms after creation and the controls stay
        // locked until about 1.5 s.
        new CountDownTimer(500, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                blurEffect();
            }
        }.start();

        // The caller must send this extra; it is shown as text after the time label.
        String elapsedChrono = getIntent().getExtras().getString("elapsedChrono");

        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        imgPreview.setImageBitmap(UIApplication.puzzleGameImage);

        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        if (rlRoot != null) {
            ((UIApplication) getApplicationContext()).loadTiledBackground(rlRoot, false);
        }

        txtPaused = (TextView) findViewById(R.id.txtPaused);
        ((UIApplication) getApplicationContext()).setCustomFontText(txtPaused, true);

        txtElispedTime = (TextView) findViewById(R.id.txtElispedTime);
        txtElispedTime.setText("" + getString(R.string.txt_time) + " " + elapsedChrono);

        txtNumOfMoves = (TextView) findViewById(R.id.txtMoves);
        txtNumOfMoves.setText("" + getString(R.string.txt_numberOfMoves) + " " + UIApplication.numOfMoves);

        btnQuit = (ImageView) findViewById(R.id.btnClose);
        btnResume = (ImageView) findViewById(R.id.btnResume);
        btnSound = (ImageView) findViewById(R.id.imgSound);
        btnChangeBgd = (ImageView) findViewById(R.id.imgBgd);
        btnShare = (ImageView) findViewById(R.id.imgShare);
        btnMorePuzzles = (ImageView) findViewById(R.id.imgMorePuzzles);

        ((UIApplication) getApplicationContext()).setSoundImage(btnSound);

        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UIApplication) getApplicationContext()).soundOn = !((UIApplication) getApplicationContext()).soundOn;
                ((UIApplication) getApplicationContext()).setSoundImage(btnSound);
                ((UIApplication) getApplicationContext()).playSound(121);
            }
        });

        btnChangeBgd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlRoot != null) {
                    ((UIApplication) getApplicationContext()).loadTiledBackground(rlRoot, true);
                }
            }
        });

        btnMorePuzzles.setOnClickListener(new View.OnClickListener() {
            Intent browse = null;

            @Override
            public void onClick(View v) {
                ((UIApplication) getApplicationContext()).playSound(112);
                browse = new Intent(Intent.ACTION_VIEW);
                // Tries the store app's market: scheme first. If starting it throws, the same
                // search is opened as a web URL, and if that also fails a toast is shown.
                browse.setData(Uri.parse("market://search?q=pub:" + getString(R.string.morePuzzlesDevelopersName)));

                try {
                    startActivity(browse);
                } catch (Exception e) {
                    try {
                        browse = new Intent(Intent.ACTION_VIEW);
                        browse.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.morePuzzlesDevelopersName)));
                        startActivity(browse);
                    } catch (Exception e1) {
                        Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UIApplication) getApplicationContext()).playSound(112);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares this app's store page, built from the running package name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                sendIntent.setType("text/plain");
                try {
                    startActivity(Intent.createChooser(sendIntent, "Share Text"));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.share_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!lockedForBlur) {
                    ((UIApplication) getApplicationContext()).playSound(112);
                    // Tells the caller to treat the puzzle as changed. The same steps run on back
                    // once the lock has cleared.
                    UIApplication.puzzleUpdated = true;
                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    PausedPuzzleGameActivity.this.finish();
                } else {
                    ((UIApplication) getApplicationContext()).playSound(114);
                }
            }
        });

        btnResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!lockedForBlur) {
                    ((UIApplication) getApplicationContext()).playSound(112);
                    // Finishes without setResult, so the caller gets the default cancelled result,
                    // unlike quit.
                    PausedPuzzleGameActivity.this.finish();
                } else {
                    ((UIApplication) getApplicationContext()).playSound(114);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads ads each time the screen becomes visible; onStop passes the stop to AdHelper.
        AdHelper.getInstance(this).onReload(AdHelper.ACTION_AD_ONLY);
    }

    @Override
    public void onStop() {
        AdHelper.getInstance(this).onStop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (!lockedForBlur) {
            UIApplication.puzzleUpdated = true;
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            PausedPuzzleGameActivity.this.finish();
        }
    }

    @Override
    public void nativeLoaded() {
        AdHelper.getInstance(this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
    }

    @Override
    public void nativeFailed() {
        AdHelper.getInstance(this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
    }
}
