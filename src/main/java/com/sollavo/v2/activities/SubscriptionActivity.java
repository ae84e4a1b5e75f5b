/*
 * Sells and restores one subscription through the in-app billing service. onCreate binds to the
 * service and builds a one-item SKU query. Once the service connects, a background thread looks up
 * the subscription's price and the user's owned subscriptions, then shows the price and, when a
 * matching purchase is owned, the restore option. The subscribe button asks for a buy intent whose
 * result returns through onActivityResult. Both that result and the restore button pass purchase
 * JSON to sendTokenRequest, which saves and sends the token, sets a success result and closes the
 * screen.
 */
package com.sollavo.v2.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.requests.SubscribeTokenRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends TrackableActivity implements View.OnClickListener {
    private static final String TAG = "SubscriptionActivity";
    /**
     * Intent extra naming the product id to sell; when it is absent or empty, the default id is
     * used.
     */
    public static final String SUBSCRIBE_PRODUCT_ID = "subscribe_product_id";
    private static final String SUBSCRIPTION_DEFAULT = "sub1";

    public static final int SUBSCRIPTION_FAILED = 100000;
    /**
     * Value put under subscription_key in the result intent after a purchase or restore succeeds.
     */
    public static final int SUBSCRIPTION_SUCCESS = 100001;

    /**
     * Request code that onRequestPermissionsResult answers by starting the purchase flow.
     */
    static final int PERMISSION_REQUEST_CODE = 100500;

    /**
     * Request code for the purchase screen, matched in onActivityResult.
     */
    private static final int BILLING_REQUEST_CODE = 111;
    private static final String PRODUCT_ID = "porductID";

    Button subscribeButton;
    Button restoreSubscription;
    LinearLayout restoreContainer;
    TextView subscriptionTitle, subscriptionDesc, subscribed;

    String subscriptionId = null;
    /**
     * Raw purchase JSON of the owned subscription that checkForSubscription found, or null; the
     * restore button sends it when it is set.
     */
    String foundSubscription = null;
    /**
     * Set on connect and cleared on disconnect; makeBillingRequest does nothing while it is null.
     */
    IInAppBillingService billingService;
    /**
     * Query built in onCreate that holds only the selected product id under ITEM_ID_LIST.
     */
    Bundle querySkus;
    RegistrationManager manager;
    ProgressBar priceProgress;
    /**
     * Shared between checkForSubscription and the restore button. It first holds the SKU detail
     * list; when the purchases call succeeds, the owned purchase list replaces it.
     */
    ArrayList<String> purchasesDetails;
    private boolean alreadyAskedSubs;

    ServiceConnection billingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // onServiceConnected runs on the main thread after onCreate returns, so querySkus is
            // already built; the billing calls are moved to a background thread to keep them off
            // the main thread.
            billingService = IInAppBillingService.Stub.asInterface(service);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    checkForSubscription();
                }
            }).start();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_activity_layout);

        subscribeButton = (Button) findViewById(R.id.subscribe_button);
        subscribeButton.setOnClickListener(this);

        restoreSubscription = (Button) findViewById(R.id.restore_subscription);
        restoreSubscription.setOnClickListener(this);

        restoreContainer = (LinearLayout) findViewById(R.id.already_subscribed_container);
        priceProgress = (ProgressBar) findViewById(R.id.price_progress);

        subscriptionTitle = (TextView) findViewById(R.id.subscription_title);
        subscriptionDesc = (TextView) findViewById(R.id.subscription_subtitle);
        subscribed = (TextView) findViewById(R.id.already_subscribed);

        setLocalization();
        alreadyAskedSubs = false;

        manager = RegistrationManager.getInstance(this);
        subscriptionId = getIntent().getStringExtra(SUBSCRIBE_PRODUCT_ID);

        if (TextUtils.isEmpty(subscriptionId)) subscriptionId = SUBSCRIPTION_DEFAULT;

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The bound service arrives later through billingServiceConnection.
        bindService(serviceIntent, billingServiceConnection, BIND_AUTO_CREATE);

        ArrayList<String> listSkus = new ArrayList<>();
        listSkus.add(subscriptionId);
        querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", listSkus);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void setLocalization() {
        subscribeButton.setText(LocaleUtils.getInstance().getString(subscribeButton.getText()));
        subscriptionTitle.setText(LocaleUtils.getInstance().getString(subscriptionTitle.getText()));
        // Formats the localized description with an empty argument; checkForSubscription later
        // replaces it with a version that carries the price.
        String subscriptionDescText = String.format(LocaleUtils.getInstance().getString(subscriptionDesc.getText()), "");
        subscriptionDesc.setText(subscriptionDescText);
        restoreSubscription.setText(LocaleUtils.getInstance().getString(restoreSubscription.getText()));
        subscribed.setText(LocaleUtils.getInstance().getString(subscribed.getText()));
    }

    /**
     * Reads the response code from a billing bundle. A missing code counts as OK,
     * and a Long value is narrowed to int.
     */
    int getResponseCodeFromBundle(final Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            Log.d(TAG, "Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            // Any other type aborts with an exception; in checkForSubscription the outer catch
            // logs it.
            throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
    }

    private void checkForSubscription() {
        try {
            // Both calls use billing API version 3 and the subs item type; getPurchases lists
            // owned subscriptions and getSkuDetails describes the queried id.
            Bundle activeSubs = billingService.getPurchases(3, getPackageName(), "subs", null);
            Bundle itemsList = billingService.getSkuDetails(3, getPackageName(), "subs", querySkus);

            // A response code of zero means OK.
            if (getResponseCodeFromBundle(itemsList) == 0) {
                purchasesDetails = itemsList.getStringArrayList("DETAILS_LIST");

                if (purchasesDetails != null && !purchasesDetails.isEmpty()) {
                    try {
                        for (String purchase : purchasesDetails) {
                            JSONObject purchaseInfo = new JSONObject(purchase);

                            // Only the entry for the selected id fills the description, with its
                            // price string inserted, and the loop stops at the first match.
                            if (purchaseInfo.optString("productId").equals(subscriptionId)) {
                                final String finalDescription = String.format(LocaleUtils.getInstance().getString(R.string.subscription_description_new),
                                        purchaseInfo.optString("price"));

                                // Views may only be changed on the UI thread, so the update is
                                // posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        subscriptionDesc.setText(finalDescription);
                                        priceProgress.setVisibility(View.GONE);
                                        subscriptionDesc.setVisibility(View.VISIBLE);
                                    }
                                });

                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //Look for restoring
            if (getResponseCodeFromBundle(activeSubs) == 0) {
                // purchases owned by the user, searched for the one that can be restored
                purchasesDetails = activeSubs.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                boolean foundTargetPurchase = false;

                if (purchasesDetails != null && !purchasesDetails.isEmpty()) {
                    try {
                        for (String purchase : purchasesDetails) {
                            JSONObject purchaseInfo = new JSONObject(purchase);
                            String productId = purchaseInfo.optString("productId");

                            if (productId.equals(subscriptionId)) {
                                foundSubscription = purchase;
                                foundTargetPurchase = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // With no owned purchase of this id, the restore area stays hidden but still takes
                // up its space.
                final int visibility = !foundTargetPurchase ? View.INVISIBLE :  View.VISIBLE;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        restoreContainer.setVisibility(visibility);
                    }
                });
            }

        } catch (Exception e) {
            // Any failure, such as a RemoteException from the service, is logged and leaves the
            // views unchanged.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only when billingService is set, that is, after a connection that has not since
        // been lost.
        if (billingService != null)
            unbindService(billingServiceConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String purchaseData;
        String signature;
        int responseCode;

        switch (requestCode) {
            case BILLING_REQUEST_CODE:
                if (data != null) {
                    // Only purchaseData is passed on, and only when resultCode is RESULT_OK.
                    responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    if (resultCode == RESULT_OK) {
                        sendTokenRequest(purchaseData);
                    }
                }
                break;
            default:
                // Other request codes go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Takes purchase JSON from a new purchase or from a restore; a missing token comes out of
     * optString as an empty string.
     */
    private void sendTokenRequest(String json) {
        try {
            JSONObject purchaseInfo = new JSONObject(json);
            String productId = purchaseInfo.optString("productId");
            String token = purchaseInfo.optString("purchaseToken");

            SubscribeTokenRequest tokenRequest = new SubscribeTokenRequest(token);
            SollavoDataStore.getInstance().getClientFeatures(true);

            // The token is saved to preferences before the request is sent.
            PreferenceSettings.getInstance().setSubsToken(token);

            Log.d(TAG, "Success got result for " + productId + " product id.");
            tokenRequest.send();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("subscription_key", SUBSCRIPTION_SUCCESS);
            // The caller receives RESULT_OK with subscription_key set to SUBSCRIPTION_SUCCESS, and
            // then the screen closes.
            setResult(RESULT_OK, resultIntent);

            String successfullyRestored = LocaleUtils.getInstance().getString(R.string.successfully_restored);
            Toast.makeText(getApplicationContext(), successfullyRestored, Toast.LENGTH_LONG).show();
            finish();
        } catch (JSONException e) {
            Log.d(TAG, "Failed to parse purchase data.");
            e.printStackTrace();
        }

    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(this, R.string.subscription_page_title));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // Only a granted first permission starts the purchase flow; a denial or an empty
                // result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeBillingRequest();
                }
                return;
            }
        }
    }

    private void makeBillingRequest() {
        final String packageName = this.getPackageName();
        try {
            if (billingService != null) {
                // This check runs on the calling thread; zero means subscriptions are supported,
                // and any other value ends the request without feedback.
                int response = billingService.isBillingSupported(3, packageName, "subs");

                if (response == 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            try {
                                // Requests a buy intent for the selected id with an empty
                                // developer payload.
                                Bundle buyIntentBundle = billingService.getBuyIntent(3, packageName, subscriptionId, "subs", "");
                                if (getResponseCodeFromBundle(buyIntentBundle) == 0 && buyIntentBundle != null) {
                                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                    if (pendingIntent != null) {
                                        // Opens the purchase screen; its outcome returns to
                                        // onActivityResult under BILLING_REQUEST_CODE.
                                        startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                                    }
                                }

                            } catch (RemoteException | IntentSender.SendIntentException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.subscribe_button) {
            makeBillingRequest();
            AnalyticsHelper.subscribeButtonClick();
        } else if (v.getId() == R.id.restore_subscription) {
            AnalyticsHelper.restoreSubscriptionButtonClick();
            try {
                // A purchase that checkForSubscription already found is sent directly; otherwise
                // purchasesDetails is scanned for an entry with the selected id.
                if (!TextUtils.isEmpty(foundSubscription)) {
                    sendTokenRequest(foundSubscription);
                } else {
                    if (purchasesDetails != null && !purchasesDetails.isEmpty()) {
                        try {
                            for (String purchase : purchasesDetails) {
                                JSONObject purchaseInfo = new JSONObject(purchase);

                                if (purchaseInfo.optString("productId").equals(subscriptionId)) {
                                    sendTokenRequest(purchase);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
