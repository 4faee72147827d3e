/*
 * Binds one AdResource to views supplied by the caller. showAd loads the icon with Glide, sets the
 * title, and attaches click listeners that report through AdsClient. It also shows the panel and
 * reports an impression. hide clears the same views and detaches the listeners. Each view is
 * optional and skipped when unset, so its setter must be called before showAd for it to be filled.
 * Exceptions from either method are logged rather than thrown.
 */
package com.privenex.tafad.client;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.privenex.tafad.ads.AdResource;
import com.privenex.taflib.helpers.LogHelper;

public  class AdsViewer {
    private Context mContext;
    private AdsClient mAdClient;
    protected ImageView mIconView;
    protected TextView mTitleView;
    protected View mActionButton;
    private View mAdsPanel;


    /**
     * Non-null from showAd until hide; isShowing is based only on this.
     */
    private AdResource mCurrentAd;


    public AdsViewer(Context context, AdsClient client){
        mAdClient = client;
        mContext = context;
    }

    public void setAdsPanel(View view) {
        mAdsPanel = view;
    }

    public View getAdsPanel() {
        return mAdsPanel;
    }


    public void setIconView(ImageView view){
        mIconView = view;
    }

    public void setTitleView(TextView view){
        mTitleView = view;
    }


    public void setActionButton(View view){
        mActionButton = view;
    }


    public void hide(){
        // The first failing step ends the method, so the steps after it are skipped.
        try{
            if(mIconView != null) {
                mIconView.setImageDrawable(null);
            }

            if(mTitleView != null) {
                mTitleView.setText("");
            }



            if(mAdsPanel != null) {
                mAdsPanel.setVisibility(View.GONE);
                mAdsPanel.setOnClickListener(null);
            }

            if(mActionButton != null) {
                mActionButton.setOnClickListener(null);
            }


            // Cleared last, so if an earlier step throws, isShowing still returns true.
            mCurrentAd = null;

        }catch(Exception e){
            LogHelper.logx(e);
        }
    }

    public void showAd(AdResource ad){
        try{
            // Set before any view work, so isShowing is true even if a later step throws.
            mCurrentAd = ad;
            // With an empty icon URL the load is skipped and the image view keeps whatever it
            // showed before.
            if(mIconView != null && ad != null && !ad.getIconUrl().isEmpty()) {
                Glide.with(mContext).load(ad.getIconUrl()).into(mIconView);
            }

            if(mTitleView != null) {
                mTitleView.setText(ad.getTitle());
            }


            if(mActionButton != null) {
                mActionButton.setOnClickListener(new AdClickListener(ad));
            }

            if(mAdsPanel != null) {
                mAdsPanel.setVisibility(View.VISIBLE);
                mAdsPanel.setOnClickListener(new AdClickListener(ad));
                // An impression is reported only when a panel is set; with just an icon, title or
                // button, no impression is sent.
                mAdClient.notifyAdImpression(ad.getKey());
            }


        }catch(Exception e){
            LogHelper.logx(e);
        }
    }


    public boolean isShowing(){
        return mCurrentAd != null ;
    }

    /**
     * Holds the ad from the showAd call that created it, so a click reports that ad's key through
     * notifyAdClick, which returns early before the client is set up.
     */
    class AdClickListener implements View.OnClickListener{
        private AdResource mAdResource;

        public AdClickListener(AdResource ad){
            mAdResource = ad;
        }

        @Override
        public void onClick(View v) {
            mAdClient.notifyAdClick(mAdResource.getKey());
        }
    }

}
