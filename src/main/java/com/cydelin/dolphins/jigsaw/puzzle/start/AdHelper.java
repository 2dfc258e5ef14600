/*
 * Shares one ad controller across activities: getInstance builds it once, then on each call
 * rebinds it to the calling activity. Each call also refreshes the "npa" extra from stored
 * preferences, and every AdMob request in the file sends that extra. AdMob serves the start and
 * per-action interstitials, the banner, native ads and one rewarded video, while Unity Ads serves
 * the exit ad and the alternative rewarded video. The static flags isInterstitialDisplayed and
 * isInterstitialFired are set and cleared by the ad callbacks, so one full-screen ad is not shown
 * over another or fired twice. onReload must run before action ads or the exit ad can show, and
 * the activity must implement RewardListener to receive rewards.
 */
package com.cydelin.dolphins.jigsaw.puzzle.start;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.misc.Utilities;

import java.util.ArrayList;

public class AdHelper {

    /**
     * Set when an AdMob interstitial opens or a Unity ad starts. It is cleared on close, on finish
     * or by onStop of a finishing activity. While it is set, the exit ad and action interstitials
     * are not shown.
     */
    public static boolean isInterstitialDisplayed = false;
    /**
     * Set by showInterstitalForActionName when an action ad is shown. It blocks every further
     * action ad until an AdMob close or a Unity finish clears it.
     */
    public static boolean isInterstitialFired = false;

    private static AdHelper mInstance;

    Activity mContext;

    /**
     * Flags for onReload, compared by equality: LOAD_ALL does both the Unity setup of EXIT_AD_ONLY
     * and the action-ad setup of ACTION_AD_ONLY.
     */
    public static int LOAD_ALL = 3;
    public static int EXIT_AD_ONLY = 1;
    public static int ACTION_AD_ONLY = 2;

    //Interstitial Ads
    MyInterstitial startAd;
    ArrayList<MyInterstitial> actionsAd = new ArrayList<>();

    AdMobRewardedListener adMobRewardedListener;

    ArrayList<UnifiedNativeAd> unifiedNativeAds;
    /**
     * Network extras sent with each AdMob request; holds only the "npa" string copied from
     * preferences in getInstance.
     */
    Bundle consent;
    SharedPreferences prefs;

    RewardedVideoAd mRewardedVideoAd;
    String testRequestId = "955210830EB5FFA74F7A93AD1B67EBD5";
    UnityAdsListener unityAdsListener;


    /**
     * When true, requests are tagged with testRequestId, Unity runs in debug mode and callbacks
     * log under the TEST tag. When false, the test device passed to AdMob is the empty string.
     */
    boolean debug= false;



    public AdHelper(Activity activity) {
        this.mContext = activity;
        consent = new Bundle();
        prefs = mContext.getSharedPreferences("shared_prefs",0);
        // Unity Ads is initialized once per process: a helper made after another was destroyed
        // takes its callbacks over.
        if (UnityAds.isInitialized()) {
            unityAdsListener = new UnityAdsListener();
            UnityAds.setListener(unityAdsListener);
        }
    }

    /**
     * Creates the helper on the first call only. Every call rereads "npa", defaulting to "1" so
     * AdMob is asked for non-personalized ads until ConsentAds stores "0"; a consent choice
     * therefore applies from the next call.
     */
    public static synchronized AdHelper getInstance(Activity mContext) {
        if (mInstance == null) {
            mInstance = new AdHelper(mContext);
        }
        // Rebinding to the latest caller means toasts, ad views and finish() act on the activity
        // that last asked for the helper.
        mInstance.mContext = mContext;

        //set npa value every time the helper is requested
        mInstance.consent.putString("npa", mInstance.prefs.getString("npa","1"));
        return mInstance;
    }

    /**
     * Clears the displayed flag when the activity is going away, so the next activity does not
     * inherit a set flag.
     */
    public void onStop(){
        if (mContext.isFinishing()) {
            isInterstitialDisplayed = false;
        }

    }



    /**
     * Drops the shared instance so the next getInstance builds a fresh helper. This helper must
     * not be used afterwards, since mContext is null.
     */
    public void onDestroy(){
        mInstance = null;
        mContext = null;

        actionsAd.clear();

    }

    /**
     * Creates the start ad only when the showAppStart string is YES in any case, and it begins
     * loading at once. It is named "start" so its close handler does not reload it.
     */
    public void loadStartInterstitial(){
        if((mContext.getString(R.string.showAppStart).equalsIgnoreCase("YES"))){
            startAd = new MyInterstitial("start",mContext.getString(R.string.appStart_adMob),1);
        }

    }

    /**
     * Returns true only when the start ad was already loaded and is now shown. It returns false
     * when the ad is disabled, loadStartInterstitial was not called or the ad is still loading, so
     * the caller can go on without it.
     */
    public boolean showStartInterstitial(){
            if(startAd!=null){
                if(startAd.adMobAd!=null && startAd.adMobAd.isLoaded()){
                    startAd.adMobAd.show();
                    return true;
                }

            }
        return false;


    }

    public void onReload(int flag) {
        // Initialize the Unity Ads SDK and set the listener.
            if((flag == EXIT_AD_ONLY || flag == LOAD_ALL)){
                // Unity is set up only once per process; later calls leave the existing SDK and
                // listener in place.
                if(!UnityAds.isInitialized()) {
                    unityAdsListener = new UnityAdsListener();
                    UnityAds.initialize(mContext, mContext.getString(R.string.unityAd), unityAdsListener, debug);
                    UnityAds.setListener(unityAdsListener);
                    UnityAds.setDebugMode(debug);
                }


            }

        if((flag == ACTION_AD_ONLY || flag == LOAD_ALL)){

            // Action ads are built only while the list is empty, so repeated onReload calls don't
            // create and load duplicates.
            if(actionsAd.size()==0){
                String[] names = mContext.getResources().getStringArray(R.array.actionNames);
                String[] adMob = mContext.getResources().getStringArray(R.array.actionAdMob);
                String[] fire = mContext.getResources().getStringArray(R.array.actionFire);

                // The three resource arrays are parallel; if their lengths differ, no action ad is
                // created. For example, names {"next","win"} with fire {"3","1"} make "next"
                // eligible on every third call and "win" on every call. A non-numeric fire entry
                // makes Integer.valueOf throw.
                if(names.length == adMob.length && names.length == fire.length){
                    for (int i = 0; i < names.length; i++) {
                        actionsAd.add(new MyInterstitial(names[i],adMob[i], Integer.valueOf(fire[i])));
                    }
                }

            }

        }



    }

    /**
     * With the exit ad enabled and no full-screen ad showing, this shows Unity's default placement
     * and leaves finishing the activity to onUnityAdsFinish. Otherwise the activity finishes at
     * once.
     */
    public void showAppExitInterstitial(){

        if((mContext.getString(R.string.showAppExit).equalsIgnoreCase("YES") && !isInterstitialDisplayed)) {
            if (UnityAds.isReady()) // First check Unity Ads
                UnityAds.show(mContext);
            else
                if (mContext != null && !mContext.isFinishing())
                    mContext.finish();
        }else
            if (mContext != null && !mContext.isFinishing())
                mContext.finish();

    }

    /**
     * Only the first action whose name matches ignoring case is tried. Its result becomes
     * isInterstitialFired, so a shown ad blocks later action ads until a close callback clears it,
     * while an ad that was not shown leaves the way open. It also returns false when no name
     * matches or an ad is already fired.
     */
    public boolean showInterstitalForActionName(String title){
        for (int i = 0; i < actionsAd.size(); i++) {
            if(actionsAd.get(i).name.equalsIgnoreCase(title) && !isInterstitialFired){
                boolean fired = actionsAd.get(i).showInterstitial();
                isInterstitialFired = fired;
                return fired;
            }
        }
        return false;
    }


    /**
     * The group is emptied on the UI thread right away, and the banner is added only from
     * onAdLoaded, so a failed load leaves the group empty. Nothing happens for a null group or
     * when showBanner is not YES.
     */
    public void addAdMobBanner(final ViewGroup viewGroup){

     if(viewGroup!=null) {
         if(mContext.getString(R.string.showBanner).equalsIgnoreCase("YES")){
                 Utilities.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         viewGroup.removeAllViews();
                     }
                 });

                 final AdView adViewAdMob = new AdView(mContext);
             adViewAdMob.setAdUnitId(mContext.getString(R.string.banner_adMob));
             adViewAdMob.setAdSize(AdSize.SMART_BANNER);

             adViewAdMob.setAdListener(new AdListener() {
                 @Override
                 public void onAdLoaded() {
                     super.onAdLoaded();

                     viewGroup.removeAllViews();
                     viewGroup.addView(adViewAdMob);


                     if(debug)
                     Log.e("TEST", "AdMob Banner Loaded");
                 }

                 @Override
                 public void onAdFailedToLoad(int errorCode) {
                     super.onAdFailedToLoad(errorCode);

                     if(debug)
                     Log.e("TEST", "AdMob Interstitial Failed");
                 }
             });

             AdRequest adRequest = new AdRequest.Builder()
                     .addTestDevice(debug?testRequestId:"")
                     .addNetworkExtrasBundle(
                             AdMobAdapter.class, consent)
                     .build();
             adViewAdMob.loadAd(adRequest);


         }

     }

    }

   /**
    * Requests nativeNo ads into a fresh list. nativeLoaded fires once, when the count reaches
    * exactly nativeNo, so it never fires if fewer arrive. nativeFailed is called on every failure
    * callback.
    */
   public void initializeAdMobNative(final AdsListener listener, final int nativeNo){
        unifiedNativeAds = new ArrayList<>();
        AdLoader adLoader = new AdLoader.Builder(mContext, mContext.getResources().getString(R.string.nativeAds_adMob))
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        unifiedNativeAds.add(unifiedNativeAd);
                        if(unifiedNativeAds.size()==nativeNo){
                            listener.nativeLoaded();
                        }
                        if(debug)
                        Log.e("TEST", "AdMob Native Loaded");

                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        listener.nativeFailed();

                        if(debug)
                        Log.e("TEST", "AdMob Native Failed: "+errorCode);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();

        adLoader.loadAds(new AdRequest.Builder()
                .addTestDevice(debug?testRequestId:"")
                .addNetworkExtrasBundle(
                        AdMobAdapter.class, consent)
                .build(), nativeNo);

    }
    public interface AdsListener {
        void nativeLoaded();
        void nativeFailed();

    }



    /**
     * Returns the live list being filled: null before the first initializeAdMobNative, and
     * possibly still short of the requested count.
     */
    public ArrayList<UnifiedNativeAd> getAdMobNativeAds(){
        return unifiedNativeAds;
    }

    /**
     * Also called from the close callback, so a new rewarded video starts loading after each one
     * is dismissed.
     */
    public void initAdMobRewardedVideo(){
        adMobRewardedListener = new AdMobRewardedListener();

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
        mRewardedVideoAd.setRewardedVideoAdListener( adMobRewardedListener);
        // Load the rewarded video ad.
        mRewardedVideoAd.loadAd(mContext.getString(R.string.rewarded_adMob),
                new AdRequest.Builder()
                        .addTestDevice(debug?testRequestId:"")
                        .addNetworkExtrasBundle(
                        AdMobAdapter.class, consent)
                        .build());
    }

    /**
     * Returns false until initAdMobRewardedVideo has run, even if Unity's rewardedVideo placement
     * is ready.
     */
    public boolean isVideoReady(){
        if(mRewardedVideoAd!=null){
            return mRewardedVideoAd.isLoaded() || UnityAds.isReady("rewardedVideo");
        }
        return false;

    }

    /**
     * With reward_video_priority "0", Unity is tried first, then AdMob, and nothing is shown or
     * said if neither is ready. Any other value tries AdMob first, then Unity, then shows the
     * video_unavailable toast. initAdMobRewardedVideo must run first, since mRewardedVideoAd is
     * read unless the priority is "0" and Unity is ready.
     */
    public void showRewardedVideo(){
        if(mContext.getString(R.string.reward_video_priority).equals("0") ){

        if(UnityAds.isReady("rewardedVideo"))	{

            UnityAds.show(mContext, "rewardedVideo");

        } else if(mRewardedVideoAd.isLoaded()){
            mRewardedVideoAd.show();
        }
        }else {
            if(mRewardedVideoAd.isLoaded()){
                mRewardedVideoAd.show();
            }else if(UnityAds.isReady("rewardedVideo"))	{

                UnityAds.show(mContext, "rewardedVideo");
            }else
                Toast.makeText(mContext, mContext.getString(R.string.video_unavailable), Toast.LENGTH_SHORT).show();
        }

    }



    ////////////////////INNER CLASSES//////////////////////


    public interface RewardListener{
        public void onRewardCompleted();
    }



    /**
     * Grants the reward only from onRewarded and reloads after close; the other callbacks only log
     * in debug mode.
     */
    private class AdMobRewardedListener implements RewardedVideoAdListener {

        /**
         * The current activity must implement RewardListener, or this cast throws
         * ClassCastException.
         */
        @Override
        public void onRewarded(RewardItem reward) {

            ((RewardListener) mContext).onRewardCompleted();

            if(debug)
                Log.e("TEST", "AdMob Reward Video Rewarded");
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            if(debug)
                Log.e("TEST", "AdMob Reward Video Left Application");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            if(debug)
                Log.e("TEST", "AdMob Reward Video Closed");

            // Reloading here keeps isVideoReady able to turn true again for the next request.
            initAdMobRewardedVideo();
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int error) {
            if(debug)
                Log.e("TEST", "AdMob Reward Video Failed");
        }

        @Override
        public void onRewardedVideoCompleted() {

            if(debug)
                Log.e("TEST", "AdMob Reward Video Completed");
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            if(debug)
                Log.e("TEST", "AdMob Reward Video Loaded");
        }

        @Override
        public void onRewardedVideoAdOpened() {
            if(debug)
                Log.e("TEST", "AdMob Reward Video Opened");
        }

        @Override
        public void onRewardedVideoStarted() {
            if(debug)
                Log.e("TEST", "AdMob Reward Video Started");
        }
    }



    /**
     * Handles every Unity placement: rewardedVideo results drive the reward, and any other
     * placement is treated as the exit ad.
     */
    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String zoneId) {
            // Implement functionality for an ad being ready to show - optional
            if(debug)
            Log.e("TEST", "UnityAds Video Ready");
        }

        @Override
        public void onUnityAdsStart(String zoneId) {
            // Implement functionality for a user starting to view an ad - optional
            isInterstitialDisplayed = true;
            if(debug)
                Log.e("TEST", "UnityAds Video Start");

        }

        /**
         * Both flags are cleared first, whatever the placement or result. For rewardedVideo only
         * COMPLETED rewards the user, while SKIPPED and ERROR show the same video_error toast. Any
         * other placement finishing closes the activity, completing the exit flow started in
         * showAppExitInterstitial.
         */
        @Override
        public void onUnityAdsFinish(String zoneId, UnityAds.FinishState result) {
            isInterstitialDisplayed = false;
            isInterstitialFired = false;

        if(zoneId.equals("rewardedVideo"))	{
            // Implement conditional logic for each ad completion status:
            if (result == UnityAds.FinishState.COMPLETED) {
                ((RewardListener) mContext).onRewardCompleted();
            } else if(result == UnityAds.FinishState.SKIPPED) {
                // Do not reward the user for skipping the ad.

                Toast.makeText(mContext, mContext.getString(R.string.video_error), Toast.LENGTH_SHORT).show();
            } else if (result == UnityAds.FinishState.ERROR) {
                // Show an error message.
                Toast.makeText(mContext, mContext.getString(R.string.video_error), Toast.LENGTH_SHORT).show();
            }
        } else {
                if (mContext != null  && !mContext.isFinishing()) {
                    if(debug)
                    Log.e("TEST", "UnityAds Video App Finish");
                    mContext.finish();
                }
            }

        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            // Implement functionality for an ad error - optional
            if(debug)
                Log.e("TEST", "UnityAds Video Error");

        }
    }

    /**
     * One AdMob interstitial tied to an action name. actionFire is how many showInterstitial calls
     * make one show (0 disables it), currentActionFire counts those calls, and adMobAdTryCounter
     * counts load failures since the last close.
     */
    public class MyInterstitial {

        String name;
        int actionFire = 0;
        InterstitialAd adMobAd;

        int currentActionFire = 0;
        int adMobAdTryCounter = 0;


        /**
         * Starts loading as soon as it is built; its listener retries failed loads and, except for
         * the "start" ad, reloads after close.
         */
        private MyInterstitial(String name, String ad, int fire) {
            this.name = name;
            this.actionFire = fire;
            adMobAd = new InterstitialAd(mContext);
            adMobAd.setAdUnitId(ad);

            adMobAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // Closed action ads reload at once and reset the retry budget so the next
                    // action finds one ready; the start ad is not reloaded.
                    if(!name.equals("start")) {
                        adMobAdTryCounter = 0;
                        AdRequest adRequest = new AdRequest.Builder()
                                .addTestDevice(debug?testRequestId:"")
                                .addNetworkExtrasBundle(AdMobAdapter.class, consent)
                                .build();
                        if (adMobAd != null)
                            adMobAd.loadAd(adRequest);
                    }
                    isInterstitialDisplayed = false;
                    isInterstitialFired = false;

                    if(debug)
                        Log.e("TEST", "AdMob Interstitial Closed");
                }

                @Override
                public void onAdFailedToLoad(int adError) {
                    super.onAdFailedToLoad(adError);

                      // The counter rises before the test, so after the first failed load three
                      // more attempts are made. Failures 1, 2 and 3 retry, and failure 4 stops
                      // until the next close resets the counter.
                      adMobAdTryCounter++;
                    if(adMobAdTryCounter < 4 ){

                        if(adMobAd!=null) {
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addTestDevice(debug ? testRequestId : "")
                                    .addNetworkExtrasBundle(AdMobAdapter.class, consent)
                                    .build();
                            adMobAd.loadAd(adRequest);
                        }

                    }

                    if (debug)
                        Log.e("TEST", "AdMob Interstitial Failed to Load");
                }


                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    if (debug)
                        Log.e("TEST", "AdMob Interstitial Left Application");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    if (debug)
                        Log.e("TEST", "AdMob Interstitial Loaded");

                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                    // Marks a full-screen ad as on screen, so exit and action ads hold back until
                    // onAdClosed.
                    isInterstitialDisplayed = true;
                    if (debug)
                        Log.e("TEST", "AdMob Interstitial Opened");
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(debug?testRequestId:"")
                    .addNetworkExtrasBundle(AdMobAdapter.class, consent)
                    .build();
            this.adMobAd.loadAd(adRequest);
        }

        /**
         * Every call counts, even when the ad is not loaded or another ad is displayed. With
         * actionFire 3, calls 1 and 2 return false, call 3 shows the ad if ready, and a missed
         * call 3 waits for call 6.
         */
        private boolean showInterstitial(){

            if(actionFire!=0){
                currentActionFire++;
                if(currentActionFire % actionFire == 0){
                    if(!isInterstitialDisplayed){
                        if(adMobAd!=null && adMobAd.isLoaded()){
                            adMobAd.show();
                            return true;
                        }
                    }
                }
            }


        return false;
        }



    }



}
