/*
 * Runs the main menu screen. It sizes two category tiles from the screen width and gives them
 * preview images from the asset folders. It then loops a cross-fade between two previews on each
 * tile, using AlphaAnimation chains driven by two static tasks. It wires buttons for sound,
 * background, store search, sharing and opening a category screen. It counts launches in shared
 * preferences to offer a rating dialog after a connectivity check. When native ads arrive it fills
 * a looping horizontal pager and auto-scrolls it from a Handler. onCreate must run initElements
 * before onResume, because the fade tasks read the tile ImageView fields that initElements
 * assigns.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.cydelin.dolphins.jigsaw.puzzle.enums.CategoryType;
import com.cydelin.dolphins.jigsaw.puzzle.listviewanimations.appearance.NativeAdsAdapter;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.InternetHelper;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingPhotos;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements AdHelper.AdsListener so the ad helper set up in onCreate can report native ad results
 * through nativeLoaded and nativeFailed.
 */
public class MainActivity extends Activity implements AdHelper.AdsListener {

    public ImageView btnSound, btnMorePuzzles,btnShare, btnChangeBgd, btnFreePack1, btnFreePack2,btnVideoPack1, btnVideoPack2;
    public ImageView imgCatMore,imgCatMore1;
    Intent intent;
    TextView txtTitle,txtFreePackCat, txtVideoPackCat;
    /**
     * Parallel by index with categoryFolderNames: entry i of each array describes the same
     * category.
     */
    public String[] categoryDisplayNames = new String[] {"FREE SAMPLE PACK","Video Pack","Custom photo puzzle","Social_pack","Shop"};
    public String[] categoryFolderNames = new String[] {"african_animals","video_pack","custom_photo","social_pack","shop_pack"};
    /**
     * Sized to match categoryDisplayNames; the shown code never fills its entries, so they stay
     * null.
     */
    public String []categoryPreviewsLocations = new String[categoryDisplayNames.length];
    public CategoryType[] categoryTypes = new CategoryType[] { CategoryType.FREE_PACK, CategoryType.CUSTOM_PHOTO, CategoryType.SOCIAL_PACK, CategoryType.SHOP_PACK};
    RelativeLayout rlRoot;
    RelativeLayout rlFreePackHolder;
    RelativeLayout rlVideoPackHolder;
    RelativeLayout rlFreePackShadowHolder;
    RelativeLayout rlVideoPackShadowHolder;
    /**
     * Static, so the tasks outlive one activity instance; onStop clears them only when the
     * activity finishes or is recreated.
     */
    public static AnimationAlphaTimer animationAlphaTimer;
    public static AnimationAlphaTimer1 animationAlphaTimer1;
    /**
     * Shared by both fade tasks; each startFade call replaces the field with a fresh animation
     * before starting it.
     */
    public AlphaAnimation fadeIn;
    public AlphaAnimation fadeOut;

    Timer timer;
    Timer timer1;
    /**
     * Read by both tasks' onAnimationEnd; once true, the running fade finishes but no next phase
     * is chained.
     */
    boolean activityPaused = false;
    /**
     * Launch count kept in preferences under "rateCounter"; it decides when the connectivity check
     * and rating dialog run.
     */
    int rateCounter;
    boolean displayRateDialogActive = false;
    boolean interstitialOnStartFired = false;
    /**
     * Set by the first tap on a category tile and cleared only in onResume, so extra taps cannot
     * start a second category screen.
     */
    boolean lockedForButtonPressed = false;
    LoopRecyclerViewPager mRecyclerView;
    ArrayList<UnifiedNativeAd> localNativeAdsList;
    /**
     * Created once by animateNative and used by onDestroy to remove the pending scroll callback.
     */
    Handler animateLoopHandler;
    Runnable animateCallback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initElements();
        AdHelper.getInstance(this).initializeAdMobNative(this, this.getResources().getInteger(R.integer.nativeNo));
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline using float division. For example, 10 dp at
     * densityDpi 480 gives 10 * 3 = 30 px.
     */
    public static float convertDpToPixel(float dp , Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160.0f);
        return ( px);
    }

    /**
     * Returns the first name AssetManager.list gives for the folder, or null on IOException. An
     * empty folder makes list[0] throw ArrayIndexOutOfBoundsException, which is not caught here.
     */
    String getPictureNameInAssetFolder(String categoryDirectory) {
        String [] list;
        AssetManager am = getAssets();
        try {
            list = am.list(categoryDirectory);
            return(list[0]);

        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Called once from onCreate. It binds every view, sets sizes proportional to a 720 px
     * reference width, loads the first preview of categories 0 and 1, attaches click listeners and
     * updates the rating launch counter.
     */
    void initElements() {
        interstitialOnStartFired = false;

        txtFreePackCat = (TextView) findViewById(R.id.txtFreePackTitle);
        // Tile captions are shown in upper case whatever the case of the string resources.
        txtFreePackCat.setText(getString(R.string.catPack1Title).toUpperCase());
        txtVideoPackCat = (TextView) findViewById(R.id.txtVideoPackTitle);
        txtVideoPackCat.setText(getString(R.string.catPack2Title).toUpperCase());

        txtTitle = (TextView)findViewById(R.id.txtTitle);
        ((UIApplication)getApplicationContext()).setCustomFontText(txtTitle,true);

        btnSound = (ImageView)findViewById(R.id.imgSound);
        btnChangeBgd=(ImageView)findViewById(R.id.imgBgd);
        btnMorePuzzles=(ImageView)findViewById(R.id.imgMorePuzzles);
        btnShare=(ImageView)findViewById(R.id.imgShare);
        imgCatMore=(ImageView) findViewById(R.id.imgCatMore);
        imgCatMore1=(ImageView) findViewById(R.id.imgCatMore1);
        rlRoot = (RelativeLayout)findViewById(R.id.rlRoot);
        rlFreePackHolder = (RelativeLayout)findViewById(R.id.rlFreePackHolder);
        rlVideoPackHolder = (RelativeLayout)findViewById(R.id.rlVideoPackHolder);
        rlFreePackShadowHolder = (RelativeLayout)findViewById(R.id.rlFreePackShadowHolder);
        rlVideoPackShadowHolder = (RelativeLayout)findViewById(R.id.rlVideoPackShadowHolder);
        // The image is 324/720 of the screen width, and its height keeps a 600:40 ratio, with
        // integer division left to right. For screenWidth 1080: 1080*324/720 = 486 wide, and
        // 486*40/600 = 32 high (32.4 truncated).
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((UIApplication.screenWidth * 324 / 720 ), ((UIApplication.screenWidth * 324 / 720 * 40)/600));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        // Same size as layoutParams. It is a separate object because one LayoutParams instance is
        // assigned to each view.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams((UIApplication.screenWidth * 324 / 720), ((UIApplication.screenWidth * 324 / 720 * 40) / 600));
        layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;

        imgCatMore.setLayoutParams(layoutParams);
        imgCatMore1.setLayoutParams(layoutParams1);

        // Square shadow holders of the same 324/720 width, for example 486 x 486 px at width 1080.
        rlFreePackShadowHolder.setLayoutParams(new LinearLayout.LayoutParams((UIApplication.screenWidth * 324 / 720 ),(UIApplication.screenWidth * 324 / 720 )));
        rlVideoPackShadowHolder.setLayoutParams(new LinearLayout.LayoutParams((UIApplication.screenWidth * 324 / 720 ),(UIApplication.screenWidth * 324 / 720 )));
        btnFreePack1 = (ImageView)findViewById(R.id.imgFreePack1);
        btnFreePack2 = (ImageView)findViewById(R.id.imgFreePack2);
        getPictureNameInAssetFolder(UIApplication.puzzleCategories.get(0).categoryLocationInAssetFolder);
        // Tiles are 312/720 of the width, for example 468 px at width 1080, which is 18 px smaller
        // than the 486 px shadow holder.
        btnFreePack1.setLayoutParams(new RelativeLayout.LayoutParams((UIApplication.screenWidth *312 / 720  ),(UIApplication.screenWidth * 312 /720)));
        try {
            // Loads the first file in category 0's preview folder, scaled with FIT into the tile
            // size. If anything here throws, the catch loads the same path at the same size
            // through ScalingPhotos.readImage instead.
            Bitmap scaledbmp = ScalingUtilities.createScaledBitmapFromAsset(this.getApplicationContext(), UIApplication.puzzleCategories.get(0).categoryPreviewsLocationInAssetFolder + File.separator + getPictureNameInAssetFolder(UIApplication.puzzleCategories.get(0).categoryPreviewsLocationInAssetFolder),UIApplication.screenWidth *312 / 720  , UIApplication.screenWidth * 312 /720,ScalingUtilities.ScalingLogic.FIT);
            btnFreePack1.setBackgroundDrawable(new BitmapDrawable(scaledbmp));
        }  catch (Exception ex){
            Bitmap scaledbmp = ScalingPhotos.readImage(this.getApplicationContext(), UIApplication.puzzleCategories.get(0).categoryPreviewsLocationInAssetFolder + File.separator + getPictureNameInAssetFolder(UIApplication.puzzleCategories.get(0).categoryPreviewsLocationInAssetFolder),UIApplication.screenWidth *312 / 720  , UIApplication.screenWidth * 312 /720);
            btnFreePack1.setBackgroundDrawable(new BitmapDrawable(scaledbmp));
        }

        // btnFreePack2 only gets its size here; its image is set by the AnimationAlphaTimer
        // constructor when onResume builds that task.
        btnFreePack2.setLayoutParams(new RelativeLayout.LayoutParams((UIApplication.screenWidth *312 / 720 ),(UIApplication.screenWidth * 312 /720)));
        btnVideoPack1=(ImageView)findViewById(R.id.imgVideoPack1);
        btnVideoPack2=(ImageView)findViewById(R.id.imgVideoPack2);
        btnVideoPack1.setLayoutParams(new RelativeLayout.LayoutParams((UIApplication.screenWidth *312 / 720 ),(UIApplication.screenWidth * 312 /720)));
        btnVideoPack2.setLayoutParams(new RelativeLayout.LayoutParams((UIApplication.screenWidth *312 / 720 ),(UIApplication.screenWidth * 312 /720)));
        try {

            // Same loading as for the free pack, using category 1's preview folder for the video
            // tile.
            Bitmap scaledbmp2 = ScalingUtilities.createScaledBitmapFromAsset(this.getApplicationContext(), UIApplication.puzzleCategories.get(1).categoryPreviewsLocationInAssetFolder + File.separator + getPictureNameInAssetFolder(UIApplication.puzzleCategories.get(1).categoryPreviewsLocationInAssetFolder),UIApplication.screenWidth *312 / 720  , UIApplication.screenWidth * 312 /720,ScalingUtilities.ScalingLogic.FIT);

            btnVideoPack1.setBackgroundDrawable(new BitmapDrawable(scaledbmp2));
        }  catch (Exception ex){
            Bitmap scaledbmp2 = ScalingPhotos.readImage(this.getApplicationContext(), UIApplication.puzzleCategories.get(1).categoryLocationInAssetFolder + File.separator + getPictureNameInAssetFolder(UIApplication.puzzleCategories.get(1).categoryPreviewsLocationInAssetFolder),UIApplication.screenWidth *312 / 720  , UIApplication.screenWidth * 312 /720);
            btnVideoPack1.setBackgroundDrawable(new BitmapDrawable(scaledbmp2));
        }

        ((UIApplication)getApplicationContext()).setSoundImage(btnSound);
        // Flips the application-wide soundOn flag, refreshes the icon to the new state, then calls
        // playSound.
        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UIApplication)getApplicationContext()).soundOn = !((UIApplication)getApplicationContext()).soundOn;
                ((UIApplication)getApplicationContext()).setSoundImage(btnSound);
                ((UIApplication)getApplicationContext()).playSound(121);
            }
        });
       // Asks the application to load a new tiled background for the root layout. The true
       // argument differs from the false passed in onResume.
       btnChangeBgd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlRoot != null) {
                    ((UIApplication) getApplicationContext()).loadTiledBackground(rlRoot, true);
                }
            }
        });

        // Tries the market: URI first. If no activity takes it, the listener retries with the web
        // store search URL, and a toast is shown only when both attempts throw.
        btnMorePuzzles.setOnClickListener(new View.OnClickListener() {
            Intent intent = null;
            @Override
            public void onClick(View v) {
                ((UIApplication)getApplicationContext()).playSound(112);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:"+ MainActivity.this.getString(R.string.morePuzzlesDevelopersName)));
                try {
                    startActivity(intent);
                }catch (Exception e) {
                    try {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + MainActivity.this.getString(R.string.morePuzzlesDevelopersName)));
                        startActivity(intent);
                    }catch (Exception e2) {
                        Toast.makeText(getApplicationContext(),MainActivity.this.getString(R.string.gp_error),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Shares a plain-text store link built from this app's package name through a chooser with
        // no title; a toast reports any failure to start it.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UIApplication)getApplicationContext()).playSound(112);
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String shareBody = "http://play.google.com/store/apps/details?id=" + getPackageName();
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                try {
                    startActivity(Intent.createChooser(intent, null));
                } catch(Exception e) {
                    Toast.makeText(getApplicationContext(),MainActivity.this.getString(R.string.share_error),Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Opens the category screen with selectedCategoryIndex 0. The lock makes later taps do
        // nothing until onResume runs again.
        rlFreePackHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lockedForButtonPressed == false) {
                    lockedForButtonPressed = true;
                    ((UIApplication) getApplicationContext()).playSound(113);
                    intent = new Intent(MainActivity.this, PuzzlesByCategory.class);
                    intent.putExtra("selectedCategoryIndex", 0);
                    startActivity(intent);
                }
            }
        });
        // Same as the free pack holder, but passes selectedCategoryIndex 1.
        rlVideoPackHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lockedForButtonPressed == false) {
                    lockedForButtonPressed = true;
                    ((UIApplication) getApplicationContext()).playSound(113);
                    intent = new Intent(MainActivity.this, PuzzlesByCategory.class);
                    intent.putExtra("selectedCategoryIndex", 1);
                    startActivity(intent);
                }
            }
        });

        // Trace from a fresh install: 0 stores 1; 1 pings and stores 2; 2 stores 3; 3 pings and
        // stores 4. At 4 and above nothing runs, so the check happens on the second and fourth
        // creations of this screen.
        rateCounter = UIApplication.prefs.getInt("rateCounter", 0);
        if ( rateCounter <=3 ) {
            if ( rateCounter == 1 || rateCounter == 3 ) {
                new InternetHelper.PingGoogleTask(listener).execute(getApplicationContext());
            }
            UIApplication.editor.putInt("rateCounter", ++rateCounter);
            UIApplication.editor.commit();
        }
    }
    /**
     * Runs when the connectivity check finishes, and opens the rating dialog only when the result
     * is true.
     */
    public InternetHelper.PingGoogleTask.OnTaskCompleted listener = new InternetHelper.PingGoogleTask.OnTaskCompleted() {
        @Override
        public void onTaskCompleted(Boolean result) {
            if (result == true) {
                displayRateDialogActive = true;
                displayRateDialog();
            }
        }
    };

    /**
     * Shows the rating prompt. Opening the store sets the counter to 100, and a failure to open it
     * sets the counter back to 1.
     */
    void displayRateDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(R.string.rta_dialog_title);
        builder1.setMessage(R.string.rta_dialog_message);
        builder1.setPositiveButton(
                R.string.rta_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Only ActivityNotFoundException is caught here, so only that leads to
                            // the web URL fallback.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent);

                            // 100 is above the <= 3 limit in initElements, so the launch counter
                            // never triggers the check again.
                            UIApplication.editor.putInt("rateCounter", 100);
                            UIApplication.editor.commit();
                        } catch (ActivityNotFoundException e) {
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                                startActivity(intent);

                                UIApplication.editor.putInt("rateCounter", 100);
                                UIApplication.editor.commit();
                            } catch (Exception e2) {
                                Toast.makeText(
                                        MainActivity.this,
                                        MainActivity.this.getString(R.string.rating_error),
                                        Toast.LENGTH_SHORT).show();

                                // Setting 1 means the next launch pings again, because
                                // initElements pings when it reads 1, and then stores 2.
                                UIApplication.editor.putInt("rateCounter", 1);
                                UIApplication.editor.commit();
                            }
                        }
                    }
                }
        );
        // Cancel leaves rateCounter unchanged, so any remaining ping in the launch schedule still
        // happens. For example, after the ping at 1 the stored value is 2, so the launch after
        // next pings at 3.
        builder1.setNeutralButton(R.string.rta_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // The ping finishes asynchronously, and showing a dialog for an activity that is finishing
        // can throw BadTokenException.
        if (!isFinishing()) {
            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
    }

    @Override
    public void onResume() {
        // Clears the lock set by the category tile listeners, so returning from a category screen
        // makes the tiles tappable again.
        lockedForButtonPressed = false;
        // The animation tasks are static and are built once per activity, since onStop drops
        // them when it finishes or is recreated. The Timer fields are only assigned when the task
        // is new, and launch proceeds only while its Timer field is non-null.
        if (animationAlphaTimer == null) {
            animationAlphaTimer = new AnimationAlphaTimer(MainActivity.this);
            timer = new Timer();
        }
        // launch runs the first fade phase directly on the UI thread; the Timer is never given a
        // schedule for it.
        animationAlphaTimer.launch();
        if (animationAlphaTimer1 == null) {
            animationAlphaTimer1 = new AnimationAlphaTimer1(MainActivity.this);
            timer1 = new Timer();
        }
        animationAlphaTimer1.launch1();
        // Cleared after launch. The first fade only ends after its 3000 ms offset, so
        // onAnimationEnd still sees false.
        activityPaused = false;
        if (rlRoot != null) {
            ((UIApplication)getApplicationContext()).loadTiledBackground(rlRoot,false);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // The fade in progress is not stopped; this flag makes its onAnimationEnd end the chain.
        // cancel only marks the tasks, because they run through direct run() calls.
        activityPaused = true;
        if (animationAlphaTimer != null) {
            animationAlphaTimer.cancel();
        }
        if (animationAlphaTimer1 != null) {
            animationAlphaTimer1.cancel();
        }
        super.onPause();
    }

    /**
     * Cross-fades the video tile by animating only btnVideoPack2's alpha. Each background swap
     * happens on the image that the next phase reveals.
     */
    class AnimationAlphaTimer1 extends TimerTask implements Animation.AnimationListener {
        Vector<BitmapDrawable> images;
        MainActivity activity;
        /**
         * Parity picks the phase: odd fades btnVideoPack2 in, even fades it out.
         */
        int count = 0;

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // With previews A and B: the constructor sets pack1=A, pack2=B, count=1. The fade in
            // shows B, then pack1 gets images[2%2]=A and count becomes 2. The fade out shows A,
            // then pack2 gets images[3%2]=B and count becomes 3, so the tile alternates A and B.
            if (activityPaused == false) {
                if (count % 2 == 0) {
                    activity.btnVideoPack2.setBackgroundDrawable(images.get((count  + 1) % images.size()));
                } else {
                    activity.btnVideoPack1.setBackgroundDrawable(images.get((count +1 ) % images.size()));
                }
                count++;
                startFade();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        public AnimationAlphaTimer1(MainActivity activity) {
            count = 0;
            this.activity = activity;
            images = new Vector<>();
            Category c = UIApplication.puzzleCategories.get(1);
            // Only a category with exactly two previews fills images. Otherwise the list stays
            // empty and launch1 does nothing.
            if (c.arrayOfPuzzlePreviewsByCategory != null && c.arrayOfPuzzlePreviewsByCategory.length == 2) {
                for(int i=0 ; i< c.arrayOfPuzzlePreviewsByCategory.length; i++) {
                    images.add(c.arrayOfPuzzlePreviewsByCategory[i]);
                }

                if (images.size() > 0) {
                    this.activity.btnVideoPack1.setBackgroundDrawable(images.get(0));
                    if (images.size() > 1) {
                        this.activity.btnVideoPack2.setBackgroundDrawable(images.get(1));
                    }
                }
            }
            // Count starts at 1, so the first startFade fades btnVideoPack2 in over btnVideoPack1.
            count++;
        }

        /**
         * Requires timer1, which onResume sets only in the instance that built this task, and at
         * least two images. The call starts the first phase immediately.
         */
        public void launch1() {
            if (timer1 != null && images != null && images.size() >=2) {
                animationAlphaTimer1.run();
            }
        }

        /**
         * Starts the animation chain. cancel only marks the task; later launch1 calls still reach
         * run because they call it directly.
         */
        @Override
        public void run() {
            startFade();
            this.cancel();
        }

        /**
         * Each phase waits 3000 ms and then fades for 2500 ms. fillAfter keeps the end alpha, so
         * one in-and-out cycle takes 11 s.
         */
        private void startFade() {
            if (count % 2 == 0) {
                fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setStartOffset(3000);
                fadeOut.setDuration(2500);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(this);
                activity.btnVideoPack2.startAnimation(fadeOut);
            } else {
                fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setStartOffset(3000);
                fadeIn.setDuration(2500);
                fadeIn.setFillAfter(true);
                fadeIn.setAnimationListener(this);
                activity.btnVideoPack2.startAnimation(fadeIn);
            }
        }
    }

    /**
     * Same cross-fade as AnimationAlphaTimer1, applied to btnFreePack1 and btnFreePack2 with
     * category 0's previews.
     */
    class AnimationAlphaTimer extends TimerTask implements Animation.AnimationListener {
        Vector<BitmapDrawable> images;
        MainActivity activity;
        int count = 0;

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (activityPaused == false) {
                if (count % 2 == 0) {
                    activity.btnFreePack2.setBackgroundDrawable(images.get((count + 1) % images.size()));
                } else {
                    activity.btnFreePack1.setBackgroundDrawable(images.get((count+1) % images.size()));
                }
                count++;
                startFade();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        public AnimationAlphaTimer(MainActivity activity) {
            count = 0;
            this.activity = activity;
            images = new Vector<>();
            Category c = UIApplication.puzzleCategories.get(0);
            // Needs exactly two previews; otherwise images stays empty and launch does nothing.
            if (c.arrayOfPuzzlePreviewsByCategory != null && c.arrayOfPuzzlePreviewsByCategory.length == 2) {
                for(int i=0 ; i< c.arrayOfPuzzlePreviewsByCategory.length; i++) {
                    images.add(c.arrayOfPuzzlePreviewsByCategory[i]);
                }
                if (images.size() > 0) {
                    this.activity.btnFreePack1.setBackgroundDrawable(images.get(0));
                    if (images.size() > 1) {
                        this.activity.btnFreePack2.setBackgroundDrawable(images.get(1));
                    }
                }
            }
            // Starting at 1 makes the first startFade fade btnFreePack2 in.
            count++;
        }

        /**
         * Runs only in the instance whose onResume created the Timer, and only with at least two
         * images.
         */
        public void launch() {
            if (timer != null && images != null && images.size() >=2) {
                animationAlphaTimer.run();
            }
        }

        @Override
        public void run() {
            startFade();
            this.cancel();
        }

        /**
         * The same timing as AnimationAlphaTimer1.startFade: a 3000 ms wait and a 2500 ms fade,
         * always on btnFreePack2.
         */
        private void startFade() {
            if (count % 2 == 0) {
                fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setStartOffset(3000);
                fadeOut.setDuration(2500);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(this);
                activity.btnFreePack2.startAnimation(fadeOut);
            } else {
                fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setStartOffset(3000);
                fadeIn.setDuration(2500);
                fadeIn.setFillAfter(true);
                fadeIn.setAnimationListener(this);
                activity.btnFreePack2.startAnimation(fadeIn);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The static tasks are dropped when the activity is really finishing or is being
        // recreated, so the new one builds its own. A plain stop keeps them so onResume can
        // relaunch them.
        if (isFinishing() || isChangingConfigurations()) {
            if (animationAlphaTimer != null) {
                animationAlphaTimer.cancel();
            }
            animationAlphaTimer = null;
            if( animationAlphaTimer1 != null ) {
                animationAlphaTimer1.cancel();
            }
            animationAlphaTimer1 = null;
        }

    }

    @Override
    public void nativeFailed() {

    }

    @Override
    public void nativeLoaded() {
        nativeAdsSetup();
    }
    /**
     * On the first load it sets up a horizontal layout manager, a trigger offset and fling factor
     * of 0.1, and the adapter, then makes the pager visible. A later load, once the adapter
     * exists, only replaces the adapter with the current ad list.
     */
    private void nativeAdsSetup() {
        mRecyclerView = (LoopRecyclerViewPager) findViewById(R.id.native_view);
        localNativeAdsList = AdHelper.getInstance(this).getAdMobNativeAds();

        if (mRecyclerView != null && mRecyclerView.getAdapter() == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            mRecyclerView.setTriggerOffset(0.1f);
            mRecyclerView.setFlingFactor(0.1f);
            mRecyclerView.setLayoutManager(layoutManager);


            mRecyclerView.setAdapter(new NativeAdsAdapter(this, localNativeAdsList));
            mRecyclerView.setSinglePageFling(false);
            this.findViewById(R.id.native_view).setVisibility(View.VISIBLE);
        }
        else {
            mRecyclerView.setAdapter(new NativeAdsAdapter(this, localNativeAdsList));
        }
        // Called on every load, but only the first call starts the scroll loop, using the
        // nativeScrollTime resource as the interval.
        animateNative(this.getResources().getInteger(R.integer.nativeScrollTime));
    }
    /**
     * The null check on animateLoopHandler allows a single loop per activity; the interval passed
     * on the first call is kept for all later posts.
     */
    public void animateNative(final long scrollItemTimeInMillisec) {
        if (animateLoopHandler == null) {
            animateCallback = new Runnable() {
                @Override
                public void run() {

                    // At the last item, jump back to 0 instead of smooth-scrolling, so the loop
                    // restarts without scrolling back through every ad. The callback reposts
                    // itself every scrollItemTimeInMillisec, until onDestroy removes it.
                    if (mRecyclerView.getCurrentPosition() == mRecyclerView.getAdapter().getItemCount() - 1) {
                        mRecyclerView.scrollToPosition(0);
                    }
                    else {
                        // Advances one item. For example, with 5 ads at position 2 it scrolls
                        // smoothly to 3; the last position is handled by the jump to 0 above.
                        mRecyclerView.smoothScrollToPosition((mRecyclerView.getCurrentPosition() + 1) % mRecyclerView.getAdapter().getItemCount());
                    }
                    animateLoopHandler.postDelayed(this, scrollItemTimeInMillisec);
                }
            };
            // new Handler() binds to the Looper of the calling thread, and each post of
            // animateCallback runs there.
            animateLoopHandler = new Handler();
            animateLoopHandler.postDelayed(animateCallback, scrollItemTimeInMillisec);            
        }

    }

    @Override
    public void onDestroy(){
        // Removes the pending scroll post, so the callback does not run against this activity's
        // pager after it is destroyed.
        if (animateLoopHandler != null) {
            animateLoopHandler.removeCallbacks(animateCallback);
        }
        super.onDestroy();
    }
}
