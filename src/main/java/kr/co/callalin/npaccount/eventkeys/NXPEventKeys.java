/*
 * Dispatches marketing events, user IDs and deep links to tracking providers, holding them back
 * until setup succeeds. Loading the class registers an application lifecycle callback that runs
 * initializeEventKeys on the main thread. That method registers an activity callback, fetches
 * event-key settings and builds the providers. Until setup succeeds, events wait in two parallel
 * lists, and the last deep-link intent and user ID are kept in fields. On success the flag flips,
 * these are replayed, and AppLaunch is sent. Purchase helpers turn billing results into Purchase
 * and 1stPurchase events, using stored purchase counts keyed by npsn.
 */
package kr.co.callalin.npaccount.eventkeys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.callalin.core.android.NXPActivityLifecycleCallbackAdapter;
import com.callalin.core.android.NXPActivityLifecycleCallbackManager;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.android.NXPApplicationLifeCycleManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXPackageUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyBillingResult;
import kr.co.callalin.npaccount.auth.result.NXToyRequestProductsResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyBillingProduct;
import kr.co.callalin.npaccount.auth.result.model.NXToyBillingTransaction;
import kr.co.callalin.npaccount.billing.NXPBilling;
import kr.co.callalin.npaccount.eventkeys.core.NXPEventKeysKeyLoader;
import kr.co.callalin.npaccount.eventkeys.providers.NXPEventKeysProvider;
import kr.co.callalin.npaccount.eventkeys.providers.NXPEventKeysProviders;
import kr.co.callalin.npaccount.eventkeys.request.NXPEventKeysInfoRequest;
import kr.co.callalin.npaccount.eventkeys.request.NXPPurchaseHistoriesRequest;
import kr.co.callalin.npaccount.eventkeys.result.NXPEventKeysInfoResult;
import kr.co.callalin.npaccount.eventkeys.result.NXPEventKeysPurchaseHistoriesResult;

public final class NXPEventKeys {

    /**
     * Empty until initialization succeeds, so calls made before then reach no provider. A failed
     * info request clears it again.
     */
    private static ArrayList<NXPEventKeysProvider> providers = new ArrayList<>();
    /**
     * Set only in the success path of the info request. While it is false, trackingEvent and
     * deepLink buffer their input instead of dispatching it.
     */
    private static boolean isInitialized = false;
    /**
     * The last ID accepted by setUserID, kept so it can be replayed to providers created later.
     */
    private static String userId = null;
    /**
     * Index i of this list and index i of stackedParameters describe the same buffered event. Both
     * lists are created on first use.
     */
    private static ArrayList<String> stackedEvent = null;
    private static ArrayList<Map<String, Object>> stackedParameters = null;
    /**
     * Holds only the most recent intent seen before initialization; each later one overwrites the
     * previous one.
     */
    public static Intent deeplinkIntent;

    /**
     * Posts initialization to the main thread, or runs it inline when the callback already arrives
     * on that thread.
     */
    private final static NXPApplicationLifeCycleManager.ApplicationLifecycleCallbacks applicationLifecycleCallback = app -> runOnUiThread(() -> initializeEventKeys(app.getApplicationContext()));
    /**
     * Before initialization only the creating activity's intent is remembered. Afterwards each
     * created activity's intent goes straight to the providers.
     */
    private static NXPActivityLifecycleCallbackAdapter lifecycleCallbackAdapter = new NXPActivityLifecycleCallbackAdapter() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!isInitialized) {
                deeplinkIntent = activity.getIntent();
                return;
            }

            deepLink(activity.getIntent());
        }
    };

    static {
        // Runs once, when the class is first loaded, so the callback is registered only after
        // something references NXPEventKeys.
        NXPApplicationLifeCycleManager lifeCycleManager = NXPApplicationLifeCycleManager.getInstance();
        lifeCycleManager.addApplicationLifecycleCallbacks(applicationLifecycleCallback);
    }

    private NXPEventKeys(){}

    /**
     * The activity callback is registered before the request is sent, so intents from activities
     * created while it is pending are kept in deeplinkIntent.
     */
    private static void initializeEventKeys(final Context applicationContext) {
        NXPActivityLifecycleCallbackManager.getInstance().addActivityLifecycleCallbacks(lifecycleCallbackAdapter);
        NXToyCommonPreferenceController.getInstance().setAppId(NXPackageUtil.getApplicationId(applicationContext));

        NXPEventKeysInfoRequest request = new NXPEventKeysInfoRequest();

        NXToyRequestPostman.getInstance().postRequest(request, result -> {
            // A non-success code leaves isInitialized false, so later events keep piling up in the
            // buffer.
            if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                providers.clear();
                ToyLog.d("initializeEventKeys getEventInfo failed : errorCode is "+result.errorCode);
                return;
            }

            NXPEventKeysInfoResult infoResult = (NXPEventKeysInfoResult)result;

            NXPEventKeysKeyLoader keyLoader = NXPEventKeysKeyLoader.getDefaultInstance();
            // Passes a new list copied from the response rather than the response's own list.
            keyLoader.setEventKeys(new ArrayList<>(infoResult.result.eventKeys));
            keyLoader.setMarketingTool(infoResult.result.marketingTool);

            // Providers are chosen for this context, and each is initialized before any buffered
            // data is replayed.
            providers = NXPEventKeysProviders.getProviders(applicationContext);
            for (NXPEventKeysProvider provider : providers) {
                provider.initializeEventKeys(applicationContext);
            }

            // Flipped before the replay so that the replayed calls reach providers instead of
            // being buffered again.
            isInitialized = true;

            // 초기화 전에 보관된 사용자, 딥링크, 이벤트를 전달
            setUserID(getUserIdentifier());
            // Forwards whatever intent was held. If no activity was seen, this is null and is
            // passed on as is.
            deepLink(deeplinkIntent);
            sendStackedEvents();

            NotificationManagerCompat manager = NotificationManagerCompat.from(applicationContext);
            boolean appPushFlag = manager.areNotificationsEnabled();

            HashMap<String, Object> parameters = new HashMap<>();
            // AppLaunch carries the service id and whether notifications are enabled, as the text
            // "true" or "false".
            parameters.put("toyserviceid", NXPApplicationConfigManager.getInstance().getServiceId());
            parameters.put("apppushflag", Boolean.toString(appPushFlag));
            trackingEvent(NXPEventKeysConstants.AppLaunch, parameters);
        });
    }

    /**
     * Replays events in insertion order, pairing each title with the parameters stored at the same
     * index.
     */
    private static void sendStackedEvents() {
        if (stackedEvent == null || stackedEvent.size() == 0) {
            return;
        }

        for (int i=0; i<stackedEvent.size(); i++) {
            trackingEvent(stackedEvent.get(i), stackedParameters.get(i));
        }
    }

    private static void pushEventToStack(final String eventTitle, final Map<String, Object> parameters) {
        if (stackedEvent == null) {
            stackedEvent = new ArrayList<>();
        }

        if (stackedParameters == null) {
            stackedParameters = new ArrayList<>();
        }

        stackedEvent.add(eventTitle);
        stackedParameters.add(parameters);
    }

    /**
     * Returns, in order of priority, an ID set through setUserID, then the stored advertising ID,
     * then the fixed text "android_id".
     */
    public static String getUserIdentifier() {
        if (NXStringUtil.isNotNull(userId)) {
            return userId;
        } else {
            String advertisingId = NXToyCommonPreferenceController.getInstance().getAdvertisingId();
            String androidID = "android_id";
            return NXStringUtil.isNotNull(advertisingId) ? advertisingId : androidID;
        }
    }

    /**
     * Buffering happens before the title check, so a null title sent before initialization is
     * dropped only when it is replayed.
     */
    public static void trackingEvent(final String eventTitle) {
        if (!isInitialized) {
            pushEventToStack(eventTitle, null);
            return;
        }

        if (NXStringUtil.isNull(eventTitle)) {
            ToyLog.dd("trackingEvent failed : eventTitle is empty.");
            return;
        }

        for (NXPEventKeysProvider provider : providers) {
            provider.trackingEvent(eventTitle);
        }
    }

    public static void trackingEvent(final String eventTitle, final Map<String, Object> parameters) {
        if (!isInitialized) {
            pushEventToStack(eventTitle, parameters);
            return;
        }

        if (NXStringUtil.isNull(eventTitle)) {
            ToyLog.dd("trackingEvent failed : eventTitle is empty.");
            return;
        }

        // A null map falls back to the title-only call, so providers receive the one-argument
        // form.
        if (parameters == null) {
            trackingEvent(eventTitle);
            return;
        }

        for (NXPEventKeysProvider provider : providers) {
            // Each provider gets its own shallow copy of the map, so one provider's changes to it
            // do not show up in another's.
            provider.trackingEvent(eventTitle, new HashMap<>(parameters));
        }
    }

    /**
     * Uses only successful results. Each billing transaction triggers its own single-product
     * lookup, and the events are sent from inside the lookup callback.
     */
    public static void trackingPurchaseEvent(@NonNull final Context applicationContext, final NXToyResult result) {
        if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
            return;
        }

        NXToyBillingResult billingResult = (NXToyBillingResult)result;
        List<NXToyBillingTransaction> billingTransactions = billingResult.result.billingTransactions;

        if (billingTransactions == null || billingTransactions.isEmpty()) {
            return;
        }

        for (NXToyBillingTransaction transaction : billingTransactions) {
            List<String> products = new ArrayList<>();
            products.add(transaction.productId);
            String stampId = transaction.stampId;
            NXPBilling.getInstance().requestProductsInSerialTask(applicationContext, products, productsResult -> {
                if (productsResult.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    return;
                }

                NXToyRequestProductsResult requestProductsResult = (NXToyRequestProductsResult)productsResult;
                // Uses only the first product of the lookup, since a single product ID was
                // requested.
                NXToyBillingProduct product = requestProductsResult.result.products.get(0);
                String itemId = product.productId;
                // Converts micros to currency units; for example, 1,990,000 micros becomes 1.99.
                double value = product.priceAmountMicros / 1E06F;
                String currency = product.priceCurrencyCode;

                HashMap<String, Object> parameters = new HashMap<>();
                parameters.put(NXPEventKeysConstants.PurchaseValueKey, value);
                parameters.put(NXPEventKeysConstants.PurchaseCurrencyKey, currency);
                parameters.put(NXPEventKeysConstants.PurchaseItemIDKey, itemId);
                parameters.put(NXPEventKeysConstants.PurchaseStampIDKey, stampId);
                ToyLog.dd("EventKeys - purchase parameters : "+parameters);
                trackingEvent(NXPEventKeysConstants.Purchase, parameters);

                // The first-purchase count is keyed by the current session's npsn as text. After
                // 1stPurchase fires, the count is set to 1, so the next purchase is no longer
                // treated as the first.
                long npsn = NXToySessionManager.getInstance().getSession().getNpsn();
                String statKey = Long.toString(npsn);
                if (isFirstPurchase(statKey)) {
                    trackingEvent(NXPEventKeysConstants.FirstPurchase, parameters);
                    NXToyCommonPreferenceController.getInstance().setPurchaseHistories(statKey, 1);
                }
            });
        }
    }

    /**
     * True when the stored purchase count for this key is zero.
     */
    private static boolean isFirstPurchase(String statKey) {
        return NXToyCommonPreferenceController.getInstance().getPurchaseHistories(statKey) == 0;
    }

    /**
     * Asks the server for purchase histories only when no purchases are stored locally, so a known
     * buyer causes no request.
     */
    public static void setPurchaseHistories(String npsn) {
        if (NXToyCommonPreferenceController.getInstance().getPurchaseHistories(npsn) == 0) {
            sendPurchaseHistoriesRequest(npsn);
        }
    }

    private static void sendPurchaseHistoriesRequest(String npsn) {
        NXPPurchaseHistoriesRequest request = new NXPPurchaseHistoriesRequest(npsn);
        NXToyRequestPostman.getInstance().postRequest(request, result -> {
            if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                ToyLog.d("get purchase histories failed : "+result.errorText+" ("+result.errorCode+")");
                return;
            }

            NXPEventKeysPurchaseHistoriesResult purchaseHistoriesResult = (NXPEventKeysPurchaseHistoriesResult)result;
            // Stores the number of returned history entries. A count of zero keeps later purchases
            // eligible for 1stPurchase.
            NXToyCommonPreferenceController.getInstance().setPurchaseHistories(npsn, purchaseHistoriesResult.histories.size());
        });
    }

    /**
     * Null IDs are ignored. A valid ID is kept even while providers is still empty, and
     * initialization replays it.
     */
    public static void setUserID(final String userID) {
        if (NXStringUtil.isNull(userID)) {
            ToyLog.dd("setUserID failed : userID is empty.");
            return;
        }

        userId = userID;
        for (NXPEventKeysProvider provider : providers) {
            provider.setUserID(userID);
        }
    }

    public static void deepLink(final Intent intent) {
        if (!isInitialized) {
            deeplinkIntent = intent;
            return;
        }

        for (NXPEventKeysProvider provider : providers) {
            provider.deepLink(intent);
        }
    }

    /**
     * Runs inline when already on the main looper; otherwise it posts to the main looper and
     * returns at once.
     */
    private static void runOnUiThread(Runnable runnable){
        Handler handler = new Handler(Looper.getMainLooper());
        if(Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            handler.post(runnable);
    }
}
