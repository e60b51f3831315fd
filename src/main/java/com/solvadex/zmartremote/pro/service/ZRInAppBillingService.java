package com.solvadex.zmartremote.pro.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.solvadex.zmartremote.pro.billing.IabHelper;
import com.solvadex.zmartremote.pro.billing.IabResult;
import com.solvadex.zmartremote.pro.billing.Inventory;
import com.solvadex.zmartremote.pro.billing.Purchase;
import com.solvadex.zmartremote.pro.billing.ZRUpgradeResult;
import com.solvadex.zmartremote.pro.domain.ZRUserAccountManager;
import com.solvadex.zmartremote.pro.util.Base64;
import com.solvadex.zmartremote.pro.util.Base64DecoderException;
import com.solvadex.zmartremote.pro.util.SimpleCrypto;
import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;

/**
 * Wraps the IabHelper and provides methods for checking the billing item
 * and launching the in-app billing cycle.
 * <p/>
 * For the IabHelper billing methods to work, onActivityResult must first be called by the activity
 * from which the in-app billing cycle is launched. In order to handle this, launchPurchaseFlow
 * takes an activity, and requestCode as parameters. Subsequently, ZRInAppBillingService.handleActivityResult(requestCode,
 * resultCode, data) should be called when onActivityResult is called in activity. It is important
 * that the requestCode given in onActivityResult and launchPurchaseFlow be the same.
 * <p/>
 * A client may specify a callback to be notified when the setup of the helper fails
 * while cycling through the in app billing procedure.
 */
public class ZRInAppBillingService extends Service {

    // Product ID and base keys
    public static final int UPGRADE_SUCCESS = 0;
    public static final int UPGRADE_ERROR_ALREADY_UPGRADED = 1;
    public static final int UPGRADE_ERROR_OTHER = 3;
    /**
     * Item id checked on every inventory query and purchase result.
     */
    static final String SKU_PREMIUM = "test_ad_removal";
    /**
     * Must match the requestCode the activity passes to handleActivityResult.
     */
    static final int RC_REQUEST = 10001;
    static boolean mIsPremium = false;
    static IabHelper mHelper;
    static boolean helperReady = false;

    private static String base64EncodedPublicKey = "";
    private static String publicKey = "VFVsSlFrbHFRVTVDWjJ0eGFHdHBSemwzTUVKQlVVVkdRVUZQUTBGUk9FRk5TVWxDUTJkTFEwRlJSVUV6TTNoRFZtaFdNbXhrWW01R1dUWlRORVJxWW5kV01VeDBVMjF6ZUVoalQwNUpkRWd6VW1kdFdFNVVjRmwyVmtGSmN5dFRSMUZFYVdObVUzSkRRVmxPWVc5UVJYSktXV3hrVkdNMGVVRkRhVFUzU1hKcWVuTjZMMHh6VVVrM1V6STRibGxGZWxOd01YQTFkeTlQT0RSaFlqVXlaa1JSWVZORFFUTXJMMmhhU25RMmVWSjBjek5VYlRJNVIzQnZkR2RwVUhoTmRHcG1aVXA0VUZOemRFZGFkRkpMWVRKYWFXdGhUSGRhZEdacFZUbE1Wa3BQVXpsUWFIcGtkeXMyUWxFclR6SmhObkpxUXpZclJWcFJaM1ZJTlVsYVFtUlhZbUp0SzFVNFduZFljaXQzT1ZGaVJETTJjRkV2YjBaWUswTjFPSHBrY0VsS0swVlpUSEl5ZFc1ak4zSXJaazlGY1dOVGFFNTBLekJsTjFwNGRtcDZSRFJRY1VwclJDdGlZMjEzUm1nNWIxbDJPR1JJY1VOdk1FWnRNbTF3VTJGc1FuVnliR1F6WkU4NGJIWTNZVFZOY0RJNFVITlRWRzF1WkdOblVrVm5VRkZKUkVGUlFVST0=";

    /**
     * Upgrades the user's account after a completed payment cycle
     * @param listener Callback to be notified upon completion
     */
    public static void upgrade(final Activity activity, final UpgradeFinishedListener listener) {
        if (activity != null) {
            try {
                // The setup listener here only reports failure; success continues to the inventory
                // listener.
                queryInventory(activity, new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isFailure()) {
                            ZRUpgradeResult upgradeResult = new ZRUpgradeResult(UPGRADE_ERROR_OTHER);
                            listener.onUpgradeFinished(upgradeResult);
                        }
                    }
                }, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result.isFailure()) {
                            ZRUpgradeResult upgradeResult = new ZRUpgradeResult(UPGRADE_ERROR_OTHER);
                            listener.onUpgradeFinished(upgradeResult);
                        } else {
                            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
                            // Owning the item is not enough; its payload must decrypt to this
                            // account's activation code.
                            mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(activity, premiumPurchase));
                            // Stored on every successful query, so a missing or mismatched
                            // purchase clears ad removal.
                            ZRUserAccountManager.setAdRemoved(activity, mIsPremium);

                            if (mIsPremium) {
                                ZRUpgradeResult upgradeResult = new ZRUpgradeResult(UPGRADE_ERROR_ALREADY_UPGRADED);
                                listener.onUpgradeFinished(upgradeResult);
                            } else {
                                String activationCode = ZRUserAccountManager.getActivationCode(activity);
                                String userEmail = ZRUserAccountManager.getUserEmail(activity);
                                // If encryption throws, the plain e-mail is sent as payload, which
                                // verifyDeveloperPayload will not accept afterwards.
                                String payload = userEmail;

                                try {
                                    payload = SimpleCrypto.encrypt(userEmail, activationCode);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                                    @Override
                                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                        // Defaults to error; only a successful, verified purchase
                                        // of SKU_PREMIUM changes it to success.
                                        ZRUpgradeResult upgradeResult = new ZRUpgradeResult(UPGRADE_ERROR_OTHER);

                                        if (!result.isFailure() && verifyDeveloperPayload(activity, purchase) && purchase.getSku().equals(SKU_PREMIUM)) {
                                            // sets premium mode and notifies
                                            mIsPremium = true;
                                            ZRUserAccountManager.setAdRemoved(activity, mIsPremium);
                                            upgradeResult.mResponse = UPGRADE_SUCCESS;
                                        }

                                        listener.onUpgradeFinished(upgradeResult);
                                    }
                                };

                                // The result arrives only after the activity forwards
                                // onActivityResult through handleActivityResult.
                                mHelper.launchPurchaseFlow(activity, SKU_PREMIUM, RC_REQUEST, purchaseFinishedListener, payload);
                            }
                        }
                    }
                });
            } catch (IllegalStateException e) {
                // A setup or query in progress throws here, and the listener is then never called.
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Checks payload matches that specified by the user's account e-mail and serial
     * @param purchase purchase information
     * @return true if payload matches that of the user's account
     */
    static boolean verifyDeveloperPayload(Context context, Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        String activationCode = ZRUserAccountManager.getActivationCode(context);
        String userEmail = ZRUserAccountManager.getUserEmail(context);
        // If decryption throws, the e-mail is compared against the activation code instead.
        String decryptedPayload = userEmail;

        try {
            decryptedPayload = SimpleCrypto.decrypt(userEmail, payload);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Valid only when the payload decrypts to the activation code, with the e-mail as key.
        return (decryptedPayload != null && decryptedPayload.equals(activationCode));
    }

    /**
     * Prepares the helper for use
     */
    public static void setup(Context context) {
        // On success queries inventory with empty listeners just to refresh the stored ad-removal
        // flag.
        setup(context, new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    helperReady = true;
                    queryInventory(context);
                }
            }
        });
    }

    /**
     * Prepares the helper for use
     */
    public static void setup(Context context, IabHelper.OnIabSetupFinishedListener setupFinishedListener) {
        if (context != null) {
            try {
                // The stored key is Base64-encoded twice, so it is decoded twice before use.
                byte[] key = Base64.decode(publicKey);
                base64EncodedPublicKey = new String(Base64.decode(key), "ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Base64DecoderException e) {
                e.printStackTrace();
            }

            // Created even if decoding failed, then with whatever key string is current.
            mHelper = new IabHelper(context, base64EncodedPublicKey);
            mHelper.enableDebugLogging(false);

            // attempts to create connection to Google Play Services
            try {
                // Connection to Google Play Services is asynchronous; helperReady is set only in
                // the listener.
                mHelper.startSetup(setupFinishedListener);
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Queries Google Play Services for billing status. Sets mIsPremium to the account's ad removal status
     * once query is complete.
     */
    public static void queryInventory(Context context) {
        if (context != null) {
            queryInventory(context, new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                        }
                    },
                    new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        }
                    });
        }
    }

    /**
     * Queries Google Play Services for billing status. Sets mIsPremium to the account's ad removal status
     * once query is complete.
     *
     * @param queryInventoryFinishedListener Listener to be notified when the inventory has been checked
     */
    public static void queryInventory(final Context context, final IabHelper.OnIabSetupFinishedListener setupFailedListener,
                                      final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
        try {
            // Setup runs first when not ready; only then is the inventory queried.
            if (!helperReady) {
                setup(context, new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            helperReady = true;
                            // launches async call to the Google Play Store to get purchase data
                            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                    // The stored ad-removal flag is updated before the caller's
                                    // listener runs.
                                    Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
                                    mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(context, premiumPurchase));

                                    ZRUserAccountManager.setAdRemoved(context, mIsPremium);

                                    queryInventoryFinishedListener.onQueryInventoryFinished(result, inventory);
                                }
                            });
                        } else {
                            // The caller learns of failure only through the setup listener; the
                            // query listener is not called.
                            setupFailedListener.onIabSetupFinished(result);
                        }
                    }
                });
            } else {
                // When already set up, the caller's listener alone receives the result and the
                // stored flag is not updated.
                mHelper.queryInventoryAsync(queryInventoryFinishedListener);
            }
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Should be called appropriately by client to handle the result of the payment cycle
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;

        if (mHelper != null) {
            result = mHelper.handleActivityResult(requestCode, resultCode, data);
        }

        return result;
    }

    /**
     * Destroys any resources created in the creation of this class
     */
    public static void dispose() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        // Cleared even if already null, so the next setup builds a fresh helper.
        mHelper = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setup(this);
    }

    @Override
    public void onDestroy() {
        // helperReady is not reset here, so later queries go straight to a null helper unless
        // setup runs again.
        dispose();

        super.onDestroy();
    }

    /**
     * Callbacks the listener when the bill has been processed. If the item is already owned,
     * UPGRADE_ERROR_ALREADY_UPGRADED is reported.
     */
    public interface UpgradeFinishedListener {
        public void onUpgradeFinished(ZRUpgradeResult response);
    }
}
