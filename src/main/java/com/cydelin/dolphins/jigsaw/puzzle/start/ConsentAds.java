/*
 * Runs the ad consent check and stores the result as the "npa" preference that
 * AdHelper.getInstance reads from the same "shared_prefs" file. checkConsentStatus asks the
 * consent SDK for the user's status. Only a user in the EEA or of unknown location whose status is
 * UNKNOWN sees the custom dialog; every other outcome, failures included, goes straight to
 * consentUpdated. The dialog's two buttons set the SDK status, the npa value and
 * mShowNonPersonalizedAdRequests, then call consentUpdated. The context passed in must implement
 * ConsentListener, since every path casts it.
 */
package com.cydelin.dolphins.jigsaw.puzzle.start;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.cydelin.dolphins.jigsaw.puzzle.R;

public class ConsentAds {

    Context context;
    ConsentInformation consentInformation;
    /**
     * Mirrors the last dialog choice in this object only, becoming true after No. It is not read
     * back from preferences, so it starts false in each new instance.
     */
    public boolean mShowNonPersonalizedAdRequests=false;
    private Dialog mEuDialog;

    SharedPreferences prefs;

    public ConsentAds(Context ctx) {
        this.context = ctx;
        prefs = ctx.getSharedPreferences("shared_prefs",0);
    }

    public void checkConsentStatus() {
        log("Check Consent Status");
        consentInformation = ConsentInformation.getInstance(context);
        ConsentInformation.getInstance(context).addTestDevice("7EFE9A8A38F64B66B41E6EC32296B832");
        // The publisher id is the part of the start ad unit id before the first slash, without
        // its "ca-app-" prefix.
        String[] publisherIds = {context.getString(R.string.appStart_adMob).split("/")[0].replace("ca-app-", "")};

        // The lookup is asynchronous, and its publisher id turns an ad unit such as
        // "ca-app-pub-1/2" into "pub-1". The caller learns the outcome only through
        // consentUpdated, which waits for a button press when the dialog is shown.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.

                log("User's consent status successfully updated: " + consentStatus);

                // If user is in regulated area
                if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                    // user is from EU
                    log("User is from EU");

                    // If consent status is unknown, show the EU consent dialog
                    // Else keep the previous consent status
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        // Opened as not cancelable, so the user must press one of the two buttons
                        // to continue.
                        showMyConsentDialog(false);

                    } else {
                        ((ConsentListener) context).consentUpdated();
                    }

                } else {
                    // Users outside the EEA, like failed lookups, go ahead without the dialog,
                    // keeping whatever npa value is already stored.
                    log("User is NOT from EU");

                    ((ConsentListener) context).consentUpdated();
                }


            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                log("User's consent status failed to update: " + errorDescription);
                ((ConsentListener) context).consentUpdated();
            }
        });
    }

    /**
     * Each button dismisses the dialog, records the choice in the consent SDK, this object and the
     * npa preference, then notifies the context. The choice reaches ad requests on the next
     * AdHelper.getInstance call.
     */
    public void showMyConsentDialog(boolean isCancelable){
        //Show an EU Consent Dialog
        mEuDialog= new Dialog(context, R.style.Theme_AppCompat_Dialog);
        mEuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mEuDialog.setContentView(R.layout.eu_consent);
        mEuDialog.setCancelable(isCancelable);

        mEuDialog.show();
        mEuDialog.getWindow().setBackgroundDrawableResource(R.drawable.consent_bg);



        Button yesBtn = (Button) mEuDialog.findViewById(R.id.consentYes);
        Button noBtn = (Button) mEuDialog.findViewById(R.id.consentNo);



        //SHOW PERSONALIZED ADS WITH REQUEST
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEuDialog.dismiss();
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
                mShowNonPersonalizedAdRequests = false;
                // npa "0" asks AdMob for personalized ads. apply() writes to disk in the
                // background but updates the in-memory preferences at once, so the next
                // getInstance sees it.
                prefs.edit().putString("npa","0").apply();
                ((ConsentListener) context).consentUpdated();
            }
        });



        //SHOW NON-PERSONALIZED ADS WITH REQUEST
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEuDialog.dismiss();
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                mShowNonPersonalizedAdRequests = true;
                prefs.edit().putString("npa","1").apply();

                ((ConsentListener) context).consentUpdated();
            }
        });

        //if privacy link available in app than show linked text
        int resId = context.getResources().getIdentifier("privacy_link", "string", context.getPackageName());
        TextView privacyView = (TextView) mEuDialog.findViewById(R.id.privacyPolicy);
        // getIdentifier returns 0 when the app has no string named privacy_link, and the link is
        // then neither made visible nor clickable.
        if(resId!=0) {
            privacyView.setVisibility(View.VISIBLE);
            privacyView.setPaintFlags(privacyView.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

            privacyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int resId = context.getResources().getIdentifier("privacy_link", "string", context.getPackageName());
                    String privacyUrl = context.getString(resId);
                    // An empty privacy_link string does nothing. A failure to open the link, such
                    // as no app handling the URL, is caught and ignored.
                    if(privacyUrl.length()>0) {
                        try {
                            Intent viewIntent =
                                    new Intent("android.intent.action.VIEW",
                                            Uri.parse(privacyUrl));
                            context.startActivity(viewIntent);
                        } catch (Exception e) {

                        }
                    }
                }
            });
        }


    }


    /**
     * Dismisses the dialog only if it exists and is showing, so it may be called whether or not
     * the dialog was ever opened.
     */
    public void destroyConsent(){
        if(mEuDialog!=null && mEuDialog.isShowing()){
            mEuDialog.dismiss();
        }
    }

    /**
     * Discards every message, so the log calls above produce no output.
     */
    public void log(String message) {
    }

    //CALLBACK
    public interface ConsentListener {
        void consentUpdated();
    }

}
