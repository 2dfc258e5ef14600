/*
 * Splash screen that asks ConsentAds to check consent when created, and waits for the listener
 * callback before loading the start interstitial. After the delay set by the splashDuration
 * resource, it hides the progress view, opens LatestAppsActivity with a fade, shows the
 * interstitial and finishes. A back press during the delay stops that navigation through a shared
 * flag.
 */
package com.cydelin.dolphins.jigsaw.puzzle.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.cydelin.dolphins.jigsaw.puzzle.LatestAppsActivity;
import com.cydelin.dolphins.jigsaw.puzzle.R;

public class StartActivity extends Activity implements ConsentAds.ConsentListener {

    ConsentAds consentAds;
    /**
     * Set in onBackPressed and read by the delayed runnable; nothing resets it.
     */
    boolean backPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_start);

        consentAds = new ConsentAds(this);
        consentAds.checkConsentStatus();

    }

    private void loadStartInterstitial() {
        AdHelper.getInstance(this).loadStartInterstitial();

        int splashDuration = getResources().getInteger(R.integer.splashDuration);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skip navigation if the user left the splash screen meanwhile
                if (!backPressed) {
                    findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                    startActivity(new Intent(StartActivity.this, LatestAppsActivity.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    AdHelper.getInstance(StartActivity.this).showStartInterstitial();

                    finish();
                }
            }
        }, splashDuration);
    }

    @Override
    protected void onDestroy() {
        // Releases the consent helper before the activity is torn down.
        consentAds.destroyConsent();

        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();

        backPressed = true;
    }

    @Override
    public void consentUpdated() {
        loadStartInterstitial();
    }
}
