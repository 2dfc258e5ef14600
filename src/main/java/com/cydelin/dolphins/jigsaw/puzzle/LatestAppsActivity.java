/*
 * Shows a grid of other apps read by LatestAppsParser, with a native-ad carousel and a banner, and
 * hands off to MainActivity through a play button. onCreate starts the DownloadLatestApps task and
 * sizes the play buttons once layout is done. When the task finishes on the main thread it fills
 * the grid and fades the play button in, and only then attaches the button's click handler. The
 * lockedForDownloadMoreApps and lockForPressing flags, shared by the task and the click handlers,
 * stop MainActivity from being started before parsing begins or twice from one visit. The ad
 * callbacks nativeLoaded and nativeFailed add the banner, and nativeLoaded also starts a
 * self-repeating scroll loop that onDestroy stops.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.cydelin.dolphins.jigsaw.puzzle.latestApps.LatestAppsGridAdapter;
import com.cydelin.dolphins.jigsaw.puzzle.latestApps.LatestAppsParser;
import com.cydelin.dolphins.jigsaw.puzzle.listviewanimations.appearance.NativeAdsAdapter;
import com.cydelin.dolphins.jigsaw.puzzle.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.cydelin.dolphins.jigsaw.puzzle.start.ConsentAds;
import com.cydelin.dolphins.jigsaw.puzzle.start.StartActivity;
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Implements what to be shown in Latest Apps Activity
 */
public class LatestAppsActivity extends Activity implements AdHelper.AdsListener, ConsentAds.ConsentListener {
    /**
     * Holds a readable label for the last failure, set by the background task or by grid setup and
     * written to the log: the exception message if it has one, otherwise a label for its type.
     */
    String errorMessage = "";
    GridView latestAppsGrid;
    LoopRecyclerViewPager mRecyclerView;
    LatestAppsGridAdapter latestAppsGridAdapter;
    LatestAppsParser latestAppsParser;
    Context mContext = this;
    RelativeLayout rlRoot;
    ImageButton btnPlay, btnPlayNo;

    Runnable animateCallback;
    Handler animateLoopHandler;
    ArrayList<UnifiedNativeAd> localNativeAdsList;

    /**
     * lockedForDownloadMoreApps is raised in onCreate and dropped by the task just before parsing
     * starts. lockForPressing is raised by the first play tap and cleared in onResume, so one tap
     * launches MainActivity once per visit to this screen.
     */
    boolean lockedForDownloadMoreApps = false, lockForPressing = false;

    /**
     * The parser calls this when an image has loaded; nothing needs to react here, so the body is
     * empty.
     */
    public LatestAppsParser.ILoadImage listenerILoadInterstitialImage = new LatestAppsParser.ILoadImage() {
        @Override
        public void onImageLoaded() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_apps);
        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        latestAppsGrid = (GridView) findViewById(R.id.latestAppsGrid);

        ((UIApplication) getApplicationContext()).setCustomFontText((TextView) findViewById(R.id.txtAppTitle), true);
        ((UIApplication) getApplicationContext()).setCustomFontText((TextView) findViewById(R.id.txtLatestAppsInfo), true);

        AdHelper.getInstance(this).initializeAdMobNative(this, getResources().getInteger(R.integer.nativeNo));
        AdHelper.getInstance(this).onReload(AdHelper.EXIT_AD_ONLY);

        // Raised before the task starts so that a play handler cannot launch the game until
        // doInBackground has begun.
        lockedForDownloadMoreApps = true;
        new DownloadLatestApps().execute();
        Log.e("TEST", "DownloadLatest Apps !");

        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnPlayNo = (ImageButton) findViewById(R.id.btnPlayNo);
        // Starts fully transparent; the fade after the download makes it visible, while btnPlayNo
        // is faded out over the same second.
        ViewHelper.setAlpha(btnPlay, 0);

        adjustPrivacyPolicyText();

        // Sizing waits for the first layout pass so the parent can position the buttons. The
        // listener removes itself after one run, so the setLayoutParams calls do not trigger
        // endless re-layouts.
        btnPlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The side is a fraction of twice the screen width, chosen by screen size. For a
                // width of 1080: under 6 inches gives 2160/6 = 360, over 7 inches gives 2160/8 =
                // 270, and sizes from 6 to 7 inclusive keep 2160/5 = 432.
                int h = (UIApplication.screenWidth * 2) / 5;
                if (UIApplication.screenInches < 6) {
                    h = (UIApplication.screenWidth * 2) / 6;
                } else if (UIApplication.screenInches > 7) {
                    h = (UIApplication.screenWidth * 2) / 8;
                }
                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(h, h);
                relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                relParams.topMargin = UIApplication.convertDipToPixels(5, getApplicationContext());

                btnPlay.setLayoutParams(relParams);
                // Both buttons get the same square size and centred position, so the fade between
                // them looks like one button changing state.
                btnPlayNo.setLayoutParams(relParams);

                ViewTreeObserver obs = btnPlay.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists only from API 16; older releases need the
                // older method name, which does the same thing.
                if (Build.VERSION.SDK_INT >= 16) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the play button work again after returning from MainActivity.
        lockForPressing = false;
        if (rlRoot != null) {
            ((UIApplication) getApplicationContext()).loadTiledBackground(rlRoot, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Leaving the app: the exit ad, when ready, finishes this screen once it ends.
        AdHelper.getInstance(this).showAppExitInterstitial();
    }

    @Override
    public void onStop() {
        AdHelper.getInstance(this).onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (animateLoopHandler != null) {
            animateLoopHandler.removeCallbacks(animateCallback);
        }
        super.onDestroy();
    }

    /**
     * Shows google ads
     */
    @Override
    public void nativeLoaded() {
        // Builds the native carousel first, then adds the banner. When the native ad fails, only
        // the banner is added.
        nativeAdsSetup();
        AdHelper.getInstance(this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
    }

    @Override
    public void nativeFailed() {
        AdHelper.getInstance(this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
    }

    /**
     * Shows and setup google ads(native)
     */
    private void nativeAdsSetup() {
        // Can run more than once. The first call configures the pager; later calls only swap in an
        // adapter built from the current ad list.
        mRecyclerView = (LoopRecyclerViewPager) findViewById(R.id.native_view);
        localNativeAdsList = AdHelper.getInstance(this).getAdMobNativeAds();
        NativeAdsAdapter adapter = new NativeAdsAdapter(this, localNativeAdsList);
        if (mRecyclerView != null && mRecyclerView.getAdapter() == null) {
            LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            // Sets how far a drag must go (15%) and how strongly a fling carries (25%) before the
            // pager moves to another page.
            mRecyclerView.setTriggerOffset(.15f);
            mRecyclerView.setFlingFactor(.25f);
            mRecyclerView.setLayoutManager(llm);
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setSinglePageFling(false); // false denotes: fling n page by once
            findViewById(R.id.native_view).setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setAdapter(adapter);
        }
        // Calling this again adds no second loop, because animateNative creates its Handler only
        // once.
        animateNative(getResources().getInteger(R.integer.nativeScrollTime));
    }

    /**
     * Animates native google ads scroll
     */
    public void animateNative(final long scrollItemTimeInMillisec) {
        // The null check makes this a one-time start. Each run advances one page, or jumps back to
        // the first page from the last one, then posts itself again after the same delay.
        if (animateLoopHandler == null) {
            animateCallback = new Runnable() {
                @Override
                public void run() {
                    // On a list of 5 ads, position 4 is the last, so the pager jumps to 0; any
                    // other position scrolls smoothly to the next one.
                    if (mRecyclerView.getCurrentPosition() == mRecyclerView.getAdapter().getItemCount() - 1) {
                        mRecyclerView.scrollToPosition(0);
                    } else {
                        mRecyclerView.smoothScrollToPosition(mRecyclerView.getCurrentPosition() + 1);
                    }
                    // Posts itself again, so the loop runs until onDestroy removes the callback.
                    animateLoopHandler.postDelayed(this, scrollItemTimeInMillisec);
                }
            };
            animateLoopHandler = new Handler();
            animateLoopHandler.postDelayed(animateCallback, scrollItemTimeInMillisec);
        }
    }

    /**
     * Sets privacy policy text and settings
     */
    private void adjustPrivacyPolicyText() {
        TextView txtView = (TextView) findViewById(R.id.privacyPolicyText);
        // Adds underlining to the paint flags it already has, so the text looks like a link.
        // Tapping it opens the consent dialog, and a change reported through consentUpdated
        // restarts from StartActivity.
        txtView.setPaintFlags(txtView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsentAds consentAds = new ConsentAds(LatestAppsActivity.this);
                consentAds.showMyConsentDialog(true);
            }
        });
    }

    @Override
    public void consentUpdated() {
        // Return to main menu after updating consent
        finish();
        // finish() is called first, so this screen leaves the back stack and the user cannot
        // return to it after the consent change.
        startActivity(new Intent(this, StartActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Downloads latest apps list from server
     */
    class DownloadLatestApps extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Holds the parser's own return value, kept apart from the task's 1 or -1 result.
         * onPostExecute starts the background save only when it equals 1.
         */
        Integer parseResult;

        // Gives the result in a separate process(Thread)
        @Override
        protected Integer doInBackground(Integer... integers) {
            // Loads the images of categories in a separate process and asynchronously
            UIApplication.puzzleCategories.get(0).loadPuzzlePreviewsByCategory();
            // Only the first two categories are loaded here; the list must hold at least two
            // entries.
            UIApplication.puzzleCategories.get(1).loadPuzzlePreviewsByCategory();

            // Cleared before parsing, so the play button works whether parsing succeeds or fails.
            lockedForDownloadMoreApps = false;
            latestAppsParser = new LatestAppsParser(getApplicationContext(), listenerILoadInterstitialImage);
            try {
                parseResult = latestAppsParser.parseXML(getApplicationContext());
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    errorMessage = e.getMessage();
                } else if (e instanceof NullPointerException) {
                    errorMessage = "NullPointerException";
                } else if (e instanceof IOException) {
                    errorMessage = "IOException";
                } else if (e instanceof MalformedURLException) {
                    errorMessage = "MalformedURLException";
                } else {
                    errorMessage = "Exception";
                }
                // Any failure gives -1, which sends onPostExecute to the branch that still offers
                // the play button but shows no grid.
                return -1;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, so views can be touched here. Both branches fade the play
            // button in the same way; they differ in whether the grid is filled and whether the
            // play tap also checks lockedForDownloadMoreApps.
            if (result == 1) { // successful check
                if (latestAppsParser != null && latestAppsParser.appTitles != null) {
                    try {
                        latestAppsGridAdapter = new LatestAppsGridAdapter(getApplicationContext(), latestAppsParser.appTitles, latestAppsParser.appIconLinks, latestAppsParser.appMarketLinks);
                        // Wraps the grid adapter so items fade in as they appear; the wrapper must
                        // be told which grid it animates before it is set.
                        AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(latestAppsGridAdapter);
                        animAdapter.setAbsListView(latestAppsGrid);
                        latestAppsGrid.setAdapter(animAdapter);
                        findViewById(R.id.latestAppsGrid).setVisibility(View.VISIBLE);
                        if (latestAppsGrid != null && latestAppsParser != null && latestAppsParser.appMarketLinks != null && latestAppsParser.appIconLinks.size() > 0) {
                            latestAppsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // The position tapped indexes appMarketLinks directly, so that
                                    // list must stay aligned with the titles the adapter shows.
                                    if (latestAppsParser.appMarketLinks.get(i) != null) {
                                        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                                        browseIntent.setData(Uri.parse(latestAppsParser.appMarketLinks.get(i)));
                                        try {
                                            startActivity(browseIntent);
                                        } catch (ActivityNotFoundException anfe) {
                                            // Shown when no installed app can open the link.
                                            Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
                                            Log.e("PUZZLE_LOGic", getString(R.string.gp_error));
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {

                        if (e.getMessage() != null) {
                            errorMessage = e.getMessage();
                        } else if (e instanceof NullPointerException) {
                            errorMessage = "NullPointerException";
                        } else if (e instanceof IOException) {
                            errorMessage = "IOException";
                        } else if (e instanceof MalformedURLException) {
                            errorMessage = "MalformedURLException";
                        } else {
                            errorMessage = "Exception";
                        }
                        Log.e("PUZZLE_LOGic", errorMessage);
                    }

                } else {
                    Log.e("PUZZLE_LOGic", "Titles list null");
                }

                // The play handler is attached only in onAnimationEnd, so taps during the
                // one-second fade do nothing.
                ObjectAnimator fadeInStartOption = ObjectAnimator.ofFloat(btnPlay, "alpha", 0f, 1f).setDuration(1000);
                ObjectAnimator fadeOutStartOptionNo = ObjectAnimator.ofFloat(btnPlayNo, "alpha", 1f, 0f).setDuration(1000);
                AnimatorSet animSetTop = new AnimatorSet();
                animSetTop.play(fadeInStartOption).with(fadeOutStartOptionNo);
                animSetTop.start();
                animSetTop.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        btnPlayNo.setVisibility(View.GONE);
                        btnPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both flags must be clear. The download flag is cleared in
                                // doInBackground, so by the time this handler exists it no longer
                                // blocks; the press flag stops a second launch.
                                if (!lockedForDownloadMoreApps && !lockForPressing) {
                                    lockForPressing = true;
                                    // Load the main activity
                                    Intent mainIntent = new Intent(LatestAppsActivity.this, MainActivity.class);
                                    LatestAppsActivity.this.startActivity(mainIntent);
                                }
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                // Runs saveXMLFromServer on its own thread so its work stays off the main thread;
                // failures are only logged and do not affect the screen.
                if (parseResult == 1) {
                    new Thread() {
                        public void run() {
                            try {
                                LatestAppsParser.saveXMLFromServer(getApplicationContext(), LatestAppsParser.serverXMLLocation, LatestAppsParser.file);
                            } catch (Exception ignore) {
                                Log.e("PUZZLE_LOGic", ignore.toString());
                            }
                        }
                    }.start();
                }
            } else {
                ObjectAnimator fadeInStartOption = ObjectAnimator.ofFloat(btnPlay, "alpha", 0f, 1f).setDuration(1000);
                ObjectAnimator fadeOutStartOptionNo = ObjectAnimator.ofFloat(btnPlayNo, "alpha", 1f, 0f).setDuration(1000);
                AnimatorSet animSetTop = new AnimatorSet();
                animSetTop.play(fadeInStartOption).with(fadeOutStartOptionNo);
                animSetTop.start();
                animSetTop.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        btnPlayNo.setVisibility(View.GONE);
                        btnPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The failure branch checks only the press lock; the grid stays
                                // hidden.
                                if (!lockForPressing) {
                                    lockForPressing = true;
                                    Intent mainIntent = new Intent(LatestAppsActivity.this, MainActivity.class);
                                    LatestAppsActivity.this.startActivity(mainIntent);
                                }
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                Log.e("PUZZLE_LOGic", errorMessage);
            }
        }
    }
}
