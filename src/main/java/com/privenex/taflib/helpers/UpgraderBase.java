/*
 * Runs a Play billing purchase for one sku and turns its result into a pro flag. upgrade starts
 * the flow on the activity. The callback accepts a purchase only when it exists, carries the
 * requested sku and its data verifies against the RSA key. It then hands the result to the
 * subclass through updateProState, but only when it differs from getSavedProState, so subclasses
 * decide where that state is kept.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import playbilling.PlayBilling;

/**
 * Buys the pro sku through Google Play billing; a purchase counts only when it verifies against the
 * licence key.
 */
public abstract class UpgraderBase {
    public static String TAG = UpgraderBase.class.getSimpleName();

    protected Activity mActivity;
    private final String mLicenseKey;
    private final String mSku;

    public UpgraderBase(Activity activity, String googlePlayLicenseKey, String sku) {
        mActivity = activity;
        mLicenseKey = googlePlayLicenseKey;
        mSku = sku;
    }

    protected abstract boolean getSavedProState();

    protected abstract void updateProState(boolean isPro);

    public void upgrade() {
        LogHelper.log(TAG, "upgrade " + mSku);
        PlayBilling.launchPurchaseFlow(mActivity, mSku, new PlayBilling.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String sku, PlayBilling.Purchase purchase) {
                // A null purchase, as after a cancelled flow, also gives false, so a saved true
                // state is then written back as false.
                boolean isPro = purchase != null && mSku.equals(purchase.sku)
                        && verify(mLicenseKey, purchase.data, purchase.signature);
                LogHelper.log(TAG, "onPurchaseFinished pro " + isPro);
                if (isPro != getSavedProState()) updateProState(isPro);
            }
        });
    }

    /**
     * RSA/SHA1 check of data's signature against the base64 public key.
     */
    private static boolean verify(String base64Key, String data, String signature) {
        // The key must be base64 of an X.509-encoded RSA public key; a bad key, bad base64 or null
        // data throws and ends up here as false.
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogHelper.logx(TAG, e);
            return false;
        }
    }
}
