/*
 * Keeps a single process-wide AdMob state for five ad formats, each gated by the Pro check so Pro
 * users get no ads. App-open, interstitial and rewarded ads are preloaded into one cached slot
 * each and shown later; loading and showing flags stop duplicate loads and overlapping shows. The
 * cached ad is cleared after it is dismissed or fails to show. The With-Retry show variants wait
 * in AdWaitDialog while a load is pending. Banner and native loads retry on a main-thread Handler,
 * and the native pool gathers several ads and reports them once. All state is unsynchronised and
 * relies on SDK callbacks and posted retries arriving on the main thread.
 */
package com.norvolio.smarttools.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.fb.Remote

/**
 * Loads and shows banner, native, app-open, interstitial and rewarded AdMob ads.
 */
object AdManager {

    private const val TAG = "AdManager"
    /**
     * Passed to the request configuration in init, so requests from that device are served as test
     * ads.
     */
    private const val TEST_DEVICE_ID = "9C2D91AACCB560F7A3D72F93AB2F89C9"
    /** Minimum gap between any two full-screen ads. */
    private const val FULL_SCREEN_GAP_MS = 30_000L

    /**
     * Set from SystemClock.elapsedRealtime only when an ad reports it is on screen, so loads and
     * failed shows never start the cooldown.
     */
    private var lastFullScreenShownAt = 0L

    /**
     * Each slot holds at most one loaded ad and is nulled once that ad is dismissed or fails to
     * show, so a loaded ad is shown at most once.
     */
    private var appOpenAd: AppOpenAd? = null
    private var interstitial: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * Set for the length of a load so that preload calls made meanwhile return instead of starting
     * a second request.
     */
    private var loadingAppOpenAd = false
    private var loadingInterstitial = false
    private var loadingRewarded = false
    /**
     * Set while an ad is on screen so that show calls made meanwhile are refused.
     */
    private var showingAppOpenAd = false
    private var showingInterstitial = false
    private var showingRewarded = false
    /**
     * Count failed loads since the last preload call or successful load, to bound the automatic
     * retries.
     */
    private var appOpenRetries = 0
    private var interstitialRetries = 0

    fun init(app: Application) {
        // Register the test device so AdMob serves test ads to it.
        val config = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf(TEST_DEVICE_ID))
            .build()
        // The configuration is set before initialize, so it applies to every request made
        // afterwards.
        MobileAds.setRequestConfiguration(config)
        // The completion callback is empty, so nothing here waits for initialisation before
        // loading.
        MobileAds.initialize(app) { }
    }

    /** Pro users, by purchase or by the remote unlock, see no ads. */
    private fun isPro(context: Context): Boolean =
        Prefs.get(context).isPro || Remote.proUnlocked()

    /**
     * Example: with the last full-screen ad shown at 100000 ms, the check at 120000 ms gives 20000
     * < 30000, so true; at 131000 ms it gives 31000, so false. Only the interstitial paths consult
     * it, but app-open and rewarded shows also reset it.
     */
    fun fullScreenCooldownActive(): Boolean =
        SystemClock.elapsedRealtime() - lastFullScreenShownAt < FULL_SCREEN_GAP_MS

    private fun markFullScreenShown() {
        lastFullScreenShownAt = SystemClock.elapsedRealtime()
    }

    /**
     * The one-element array is shared by both callbacks of a single show, so whichever of
     * dismissed or failed fires first runs cb and any later call does nothing.
     */
    private fun emitOnce(fired: BooleanArray, cb: () -> Unit) {
        if (fired[0]) return
        fired[0] = true
        cb()
    }

    fun preloadAppOpenAd(context: Context) {
        // Returns early when an ad is already cached or a load is pending, so repeated calls start
        // at most one load chain.
        if (isPro(context) || appOpenAd != null || loadingAppOpenAd) return
        appOpenRetries = 0
        // The application context is what the load and its pending retries hold on to, not the
        // caller's activity.
        loadAppOpenAdAttempt(context.applicationContext)
    }

    private fun loadAppOpenAdAttempt(appContext: Context) {
        loadingAppOpenAd = true
        val request = AdRequest.Builder().build()
        AppOpenAd.load(
            appContext,
            appContext.getString(R.string.smart_tools_app_open),
            request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                // A success resets the retry counter, so the next chain of failures gets the full
                // retry budget again.
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    loadingAppOpenAd = false
                    appOpenRetries = 0
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    loadingAppOpenAd = false
                    Log.w(TAG, "App open ad failed to load: ${error.message}")
                    // The counter runs from 0 up to MAX_LOAD_RETRIES (4), so one preload makes at
                    // most five attempts, each begun 1.2 s after the previous failure.
                    if (appOpenRetries < MAX_LOAD_RETRIES) {
                        appOpenRetries++
                        Handler(Looper.getMainLooper()).postDelayed(
                            { loadAppOpenAdAttempt(appContext) },
                            LOAD_RETRY_DELAY_MS,
                        )
                    }
                }
            },
        )
    }

    /** Shows a preloaded app-open ad, or calls [onDone] right away if none is ready. */
    fun showAppOpenAdIfAvailable(activity: Activity, onDone: () -> Unit) {
        // The cached ad is read once into a local value, so the show and callback setup use the
        // same instance.
        val ad = appOpenAd
        // In every refusal case onDone is still called, so callers can always continue their flow.
        if (isPro(activity) || showingAppOpenAd || ad == null) {
            onDone()
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                showingAppOpenAd = false
                // Clearing the slot keeps the ad from being shown twice; this path does not start
                // a new load.
                appOpenAd = null
                onDone()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                showingAppOpenAd = false
                appOpenAd = null
                onDone()
            }

            override fun onAdShowedFullScreenContent() {
                // The showing flag is set only once the SDK reports the ad on screen, unlike the
                // interstitial path, which sets it before show.
                showingAppOpenAd = true
                markFullScreenShown()
            }
        }
        ad.show(activity)
    }

    /** Shows an app-open ad when available. If it is still loading, waits in [AdWaitDialog],
     * then shows the ad if it arrived or continues without it. */
    fun showAppOpenAdWithRetry(activity: Activity, onDone: () -> Unit) {
        // The cooldown is not checked here or in showAppOpenAdIfAvailable, so an app-open ad can
        // follow another full-screen ad directly.
        if (isPro(activity) || showingAppOpenAd) {
            onDone()
            return
        }
        if (appOpenAd != null) {
            showAppOpenAdIfAvailable(activity, onDone)
            return
        }
        // Starts a load if none is pending, then waits on the dialog, passing a readiness check
        // and the continuation.
        preloadAppOpenAd(activity)
        // When the continuation runs, showAppOpenAdIfAvailable calls onDone if the ad still did
        // not arrive.
        AdWaitDialog.await(
            activity,
            { appOpenAd != null },
            { showAppOpenAdIfAvailable(activity, onDone) },
        )
    }

    fun preloadInterstitial(context: Context) {
        // Same guard as the app-open preload: a cached ad or pending load makes this a no-op, and
        // each real preload resets the retry count.
        if (isPro(context) || interstitial != null || loadingInterstitial) return
        interstitialRetries = 0
        loadInterstitialAttempt(context.applicationContext)
    }

    private fun loadInterstitialAttempt(appContext: Context) {
        loadingInterstitial = true
        InterstitialAd.load(
            appContext,
            appContext.getString(R.string.smart_tools_interstital),
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitial = ad
                    loadingInterstitial = false
                    interstitialRetries = 0
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    loadingInterstitial = false
                    Log.w(TAG, "Interstitial failed to load: ${error.message}")
                    // Up to four retries, 1.2 s apart, mirroring the app-open load chain.
                    if (interstitialRetries < MAX_LOAD_RETRIES) {
                        interstitialRetries++
                        Handler(Looper.getMainLooper()).postDelayed(
                            { loadInterstitialAttempt(appContext) },
                            LOAD_RETRY_DELAY_MS,
                        )
                    }
                }
            },
        )
    }

    fun showInterstitial(activity: Activity, onDone: () -> Unit) {
        val ad = interstitial
        // Any of these conditions skips the ad, and onDone runs at once so the caller's action is
        // never blocked.
        if (isPro(activity) || showingInterstitial || showingAppOpenAd ||
            ad == null || fullScreenCooldownActive()
        ) {
            onDone()
            return
        }
        // Created per show, so the once-only guard covers just this ad's callbacks.
        val fired = booleanArrayOf(false)
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                showingInterstitial = false
                interstitial = null
                // Only a normal dismissal queues the next interstitial; a failed show leaves the
                // slot empty until something preloads again.
                preloadInterstitial(activity)
                emitOnce(fired, onDone)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                showingInterstitial = false
                interstitial = null
                emitOnce(fired, onDone)
            }

            override fun onAdShowedFullScreenContent() {
                showingInterstitial = true
                markFullScreenShown()
            }
        }
        // Set before show, so a second call made before the SDK reports the ad on screen is
        // refused instead of replacing this callback.
        showingInterstitial = true
        // Show runs after the callback is assigned, so no SDK event is missed.
        ad.show(activity)
    }

    /** Shows an interstitial when available. If it is still loading, waits in [AdWaitDialog],
     * then shows the ad if it arrived or continues without it. */
    fun showInterstitialWithRetry(activity: Activity, onDone: () -> Unit) {
        // Checking the cooldown and active shows here avoids opening the wait dialog for an ad
        // that showInterstitial would refuse anyway.
        if (isPro(activity) || showingInterstitial || showingAppOpenAd ||
            fullScreenCooldownActive()
        ) {
            onDone()
            return
        }
        if (interstitial != null) {
            showInterstitial(activity, onDone)
            return
        }
        // The continuation goes through showInterstitial, which re-checks every guard, so a
        // cooldown or show that began during the wait still skips the ad.
        preloadInterstitial(activity)
        AdWaitDialog.await(
            activity,
            { interstitial != null },
            { showInterstitial(activity, onDone) },
        )
    }

    fun loadBanner(container: FrameLayout, activity: Activity) {
        // Old banners are destroyed and the container hidden first, so a reload never stacks views
        // and Pro users are left with an empty, hidden container.
        clearBanners(container)
        container.visibility = View.GONE
        if (isPro(activity)) return
        loadBannerAttempt(container, activity, 0)
    }

    /**
     * Each AdView child is destroyed before all views are removed, releasing its resources;
     * non-AdView children are only removed.
     */
    private fun clearBanners(container: FrameLayout) {
        for (i in 0 until container.childCount) {
            (container.getChildAt(i) as? AdView)?.destroy()
        }
        container.removeAllViews()
    }

    private fun loadBannerAttempt(container: FrameLayout, activity: Activity, attempt: Int) {
        val adView = AdView(activity).apply {
            adUnitId = activity.getString(R.string.smart_tools_banner)
            setAdSize(AdSize.BANNER)
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // The container becomes visible only after a fill, so a banner that never
                    // loads takes up no space.
                    container.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.w(TAG, "Banner ad failed to load: ${error.message}")
                    container.visibility = View.GONE
                    // attempt runs 0 to MAX_INLINE_AD_RETRIES (3), so up to four banner loads, 2 s
                    // apart, and retries stop once the activity is finishing or destroyed.
                    if (attempt < MAX_INLINE_AD_RETRIES && !activity.isFinishing &&
                        !activity.isDestroyed
                    ) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                // The failed AdView is destroyed and removed before a fresh one is
                                // created for the next attempt.
                                clearBanners(container)
                                loadBannerAttempt(container, activity, attempt + 1)
                            },
                            INLINE_AD_RETRY_DELAY_MS,
                        )
                    }
                }
            }
        }
        // Centered in the container at the banner's own size.
        container.addView(
            adView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        // The view is added before loadAd, so the listener can show the container as soon as the
        // ad arrives.
        adView.loadAd(AdRequest.Builder().build())
    }

    fun loadNativeAd(context: Context, onLoaded: (NativeAd) -> Unit) {
        // For Pro users onLoaded is never called, so callers must not wait on it.
        if (isPro(context)) return
        loadNativeAdAttempt(context, onLoaded, 0)
    }

    private fun loadNativeAdAttempt(
        context: Context,
        onLoaded: (NativeAd) -> Unit,
        attempt: Int,
    ) {
        // Each delivered ad goes straight to onLoaded; the caller then owns it.
        val loader = AdLoader.Builder(context, context.getString(R.string.smart_tools_native))
            .forNativeAd { ad -> onLoaded(ad) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.w(TAG, "Native ad failed to load: ${error.message}")
                    // Up to three retries, 2 s apart; after the last failure onLoaded is never
                    // called.
                    if (attempt < MAX_INLINE_AD_RETRIES) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            { loadNativeAdAttempt(context, onLoaded, attempt + 1) },
                            INLINE_AD_RETRY_DELAY_MS,
                        )
                    }
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        loader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Loads up to [count] native ads and passes the loaded ones to [onDone] once, when all
     * requested ads are loaded or all retries are exhausted.
     */
    fun loadNativeAdPool(
        context: Context,
        count: Int,
        onDone: (List<NativeAd>) -> Unit,
    ) {
        // Pro users get an empty list right away, so onDone is still called exactly once.
        if (isPro(context)) {
            onDone(emptyList())
            return
        }
        // collected and finished are shared by every retry round, so ads from all rounds add up
        // and onDone fires once overall.
        val collected = mutableListOf<NativeAd>()
        val finished = booleanArrayOf(false)
        // The first round asks for all count ads, with MAX_INLINE_AD_RETRIES rounds held in
        // reserve.
        loadNativeAdPoolAttempt(context, finished, onDone, collected, count, count, MAX_INLINE_AD_RETRIES)
    }

    private fun loadNativeAdPoolAttempt(
        context: Context,
        finished: BooleanArray,
        onDone: (List<NativeAd>) -> Unit,
        collected: MutableList<NativeAd>,
        totalCount: Int,
        remaining: Int,
        retriesLeft: Int,
    ) {
        // Reached when count is zero or negative: onDone gets an empty list without any request.
        if (remaining <= 0) {
            loadNativeAdPoolFinishOnce(finished, onDone, collected)
            return
        }
        // Per-round flag; a multi-ad request can report several failures, and only the first may
        // schedule a retry.
        val retryScheduled = BooleanArray(1)
        val loader = AdLoader.Builder(context, context.getString(R.string.smart_tools_native))
            .forNativeAd { ad ->
                collected.add(ad)
                // Finishes as soon as the total is reached, even if other rounds are still
                // pending.
                if (collected.size >= totalCount) {
                    loadNativeAdPoolFinishOnce(finished, onDone, collected)
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.w(
                        TAG,
                        "Native ad pool: failed to load one (have ${collected.size}/$totalCount): ${error.message}",
                    )
                    if (retryScheduled[0]) return
                    // Example: count 5, three ads arrived when a failure is reported, so
                    // stillNeeded is 2 and the next round requests 2 ads with one less retry.
                    val stillNeeded = totalCount - collected.size
                    // With no retries left, onDone gets whatever was collected, which may be fewer
                    // than count or none.
                    if (retriesLeft <= 0 || stillNeeded <= 0) {
                        loadNativeAdPoolFinishOnce(finished, onDone, collected)
                        return
                    }
                    retryScheduled[0] = true
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            loadNativeAdPoolAttempt(
                                context,
                                finished,
                                onDone,
                                collected,
                                totalCount,
                                stillNeeded,
                                retriesLeft - 1,
                            )
                        },
                        INLINE_AD_RETRY_DELAY_MS,
                    )
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        // loadAds asks for several ads in one request; each arrival goes through forNativeAd
        // above.
        loader.loadAds(AdRequest.Builder().build(), remaining)
    }

    private fun loadNativeAdPoolFinishOnce(
        finished: BooleanArray,
        onDone: (List<NativeAd>) -> Unit,
        collected: MutableList<NativeAd>,
    ) {
        // The shared flag makes later completions, such as a success after a retry already
        // finished the pool, do nothing.
        if (finished[0]) return
        finished[0] = true
        // toList hands over a copy, so ads added to collected afterwards do not change the list
        // onDone received.
        onDone(collected.toList())
    }

    fun preloadRewarded(context: Context) {
        // Unlike the other full-screen formats, a failed rewarded load is only logged and never
        // retried.
        if (isPro(context) || rewardedAd != null || loadingRewarded) return
        loadingRewarded = true
        RewardedAd.load(
            context,
            context.getString(R.string.smart_tools_rewarded),
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    loadingRewarded = false
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    loadingRewarded = false
                    Log.w(TAG, "Rewarded ad failed to load: ${error.message}")
                }
            },
        )
    }

    fun showRewarded(
        activity: Activity,
        onReward: () -> Unit,
        onDismissed: () -> Unit,
    ) {
        val ad = rewardedAd
        // A refused show reports only onDismissed, so callers see no reward.
        if (isPro(activity) || showingRewarded || ad == null) {
            onDismissed()
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                showingRewarded = false
                rewardedAd = null
                // A normal dismissal queues the next rewarded ad; a failed show does not.
                preloadRewarded(activity)
                onDismissed()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                showingRewarded = false
                rewardedAd = null
                onDismissed()
            }

            override fun onAdShowedFullScreenContent() {
                showingRewarded = true
                markFullScreenShown()
            }
        }
        // The reward listener is separate from the dismiss callbacks, so a user who earns the
        // reward gets onReward and, on closing, onDismissed as well.
        ad.show(activity) {
            onReward()
        }
    }

    /**
     * True only while a loaded rewarded ad is cached and has not been shown.
     */
    fun isRewardedReady(): Boolean = rewardedAd != null

    fun buildNativeAdView(context: Context, nativeAd: NativeAd): NativeAdView {
        val adView = LayoutInflater.from(context)
            .inflate(R.layout.item_native_ad, null, false) as NativeAdView
        val headline = adView.findViewById<TextView>(R.id.ad_headline)
        val bodyView = adView.findViewById<TextView>(R.id.ad_body)
        val iconView = adView.findViewById<ImageView>(R.id.ad_app_icon)
        val starsView = adView.findViewById<RatingBar>(R.id.ad_stars)
        val cta = adView.findViewById<MaterialButton>(R.id.ad_call_to_action)

        // Each asset view is registered on the NativeAdView, so the SDK can tie it to its asset
        // and track clicks on it.
        adView.headlineView = headline
        adView.bodyView = bodyView
        adView.iconView = iconView
        adView.starRatingView = starsView
        adView.callToActionView = cta

        headline.text = nativeAd.headline
        bodyView.text = nativeAd.body
        // Icon and star rating are optional in a native ad; each view is hidden when its asset is
        // null.
        nativeAd.icon?.let {
            iconView.setImageDrawable(it.drawable)
            iconView.visibility = View.VISIBLE
        } ?: run { iconView.visibility = View.GONE }

        nativeAd.starRating?.let { rating ->
            starsView.rating = rating.toFloat()
            starsView.visibility = View.VISIBLE
        } ?: run { starsView.visibility = View.GONE }

        cta.text = nativeAd.callToAction
        // Bound last, after every asset view is registered and filled.
        adView.setNativeAd(nativeAd)
        return adView
    }

    /**
     * Full-screen loads retry at 1.2 s up to four times; banner and native loads retry at 2 s up
     * to three times.
     */
    private const val LOAD_RETRY_DELAY_MS = 1_200L
    private const val INLINE_AD_RETRY_DELAY_MS = 2_000L
    private const val MAX_LOAD_RETRIES = 4
    private const val MAX_INLINE_AD_RETRIES = 3
}
