/*
 * The example host app: it starts the stand-in server, points the SDK at it through the HTTP
 * client's request overrider and starts FairBid with listeners that print what they are told.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.graphics.Color
import android.location.Location
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fyber.FairBid
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Native
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.BannerView
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.OfferWall
import com.fyber.fairbid.ads.nativead.NativeAd
import com.fyber.fairbid.ads.nativead.NativeAdError
import com.fyber.fairbid.ads.nativead.NativeAdListener
import com.fyber.fairbid.ads.nativead.NativeAdLoadListener
import com.fyber.fairbid.ads.nativead.NativeAdView
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.ads.offerwall.OfferWallError
import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyErrorResponse
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyListener
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencySuccessfulResponse
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.internal.VirtualCurrencySettings
import com.fyber.fairbid.ads.offerwall.ShowOptions as OfferWallShowOptions
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import org.json.JSONObject
import standin.StandInServer
import java.net.URL
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Drives the SDK as one chain of callbacks in which each listener starts the next step:
 * interstitials and rewarded ads, banners, native ads, a second round at a raised exchange bid,
 * then the offer wall. Every event is printed and kept in reported.
 */
class ExampleActivity : Activity() {
    /**
     * Created and started in onCreate; listeners later read its recorded requests and change its
     * exchangeBid.
     */
    lateinit var server: StandInServer
    /**
     * All report lines in order; being a copy-on-write list, it can be iterated from another
     * thread while callbacks add to it without a ConcurrentModificationException.
     */
    val reported = CopyOnWriteArrayList<String>()
    lateinit var content: FrameLayout
    /**
     * Holds the BannerView made in showBanners for placement 1005.
     */
    var bannerView: BannerView? = null
    /**
     * Keys already acted on: ids of shown placements plus "banners"; add returns false on a
     * repeat, which limits each show, and showBanners, to once.
     */
    private val shown = HashSet<String>()

    private fun report(line: String) {
        println(line)
        reported.add(line)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = FrameLayout(this)
        setContentView(content)

        server = StandInServer(PLACEMENTS, NETWORKS)
        server.oneDtId = true
        // Started before the request overrider and FairBid, since every rewritten request goes to
        // it.
        server.start()
        println("stand-in server at ${server.baseUrl()}")
        // Only the path and query of each SDK URL are kept and appended to the server's base URL:
        // a URL with path /mediate and query a=1 becomes baseUrl() + "/mediate?a=1", while a URL
        // without a query gets no '?'. The server's base URL is read anew for every request.
        HttpClient.setRequestOverrider { _, url ->
            val original = URL(url)
            server.baseUrl() + original.path + (original.query?.let { "?$it" } ?: "")
        }

        // User data and privacy, set before the start.
        UserInfo.setGdprConsent(true, this)
        UserInfo.setIabUsPrivacyString("1YNN", this)
        UserInfo.setLgpdConsent(true, this)
        UserInfo.setUserId("user-42")
        UserInfo.setGender(Gender.FEMALE)
        UserInfo.setBirthDate(GregorianCalendar(1990, Calendar.MAY, 17).time)
        UserInfo.setLocation(Location("gps").apply { latitude = 52.52; longitude = 13.405 })
        UserInfo.setPostalCode("10115")

        // Configured after the user data above; the listener starts requesting ads only once
        // mediation has started.
        FairBid.configureForAppId(APP_ID)
            .enableLogs()
            .setUserAChild(false)
            .withFairBidListener(object : FairBidListener {
                override fun mediationStarted() {
                    report("mediationStarted")
                    // first picks the earliest recorded request whose text contains /mediate.
                    report("/mediate query at the server: " + server.requests().first { "/mediate" in it })
                    // A consent changed after the start reaches the next auction.
                    UserInfo.setGdprConsent(false, this@ExampleActivity)
                    requestAds()
                }

                override fun mediationFailedToStart(errorMessage: String, errorCode: Int) =
                    report("mediationFailedToStart: $errorCode $errorMessage")

                // Called per mediated network with the name and version the SDK reports.
                override fun onNetworkStarted(network: MediatedNetwork) =
                    report("onNetworkStarted: ${network.name} ${network.version}")

                override fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String) =
                    report("onNetworkFailedToStart: ${network.name}: $errorMessage")
            })
            .start(this)
    }

    /** Requests an interstitial and a rewarded ad and shows each once it is available. */
    fun requestAds() {
        // Interstitial steps: 1001 is shown when available and its hide requests rewarded 1002;
        // 1009 from the second round leads to rewarded 1010 the same way. 1004 is handled apart,
        // shown from onUnavailable, and its show failure opens the banner step.
        Interstitial.setInterstitialListener(object : InterstitialListener {
            override fun onShow(placementId: String, impressionData: ImpressionData) =
                report("interstitial onShow: $placementId ${describe(impressionData)}")
            override fun onClick(placementId: String) = report("interstitial onClick: $placementId")
            override fun onHide(placementId: String) {
                report("interstitial onHide: $placementId")
                // 1009 leads to 1010; any other interstitial, 1001 included, leads to 1002.
                Rewarded.request(if (placementId == "1009") "1010" else "1002")
            }
            override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
                report("interstitial onShowFailure: $placementId")
                // The "banners" key keeps a second show failure from adding the banners again.
                if (shown.add("banners")) showBanners()
            }
            override fun onAvailable(placementId: String) {
                report("interstitial onAvailable: $placementId")
                // Auto-requesting fetches the next ad after a show; the example shows one of each.
                if (placementId != "1004" && shown.add(placementId)) Interstitial.show(placementId, this@ExampleActivity)
            }
            override fun onUnavailable(placementId: String) {
                report("interstitial onUnavailable: $placementId")
                // 1004 is skipped in onAvailable and shown from here instead, once.
                if (placementId == "1004" && shown.add(placementId)) Interstitial.show(placementId, this@ExampleActivity)
            }
            override fun onRequestStart(placementId: String, requestId: String) {
                report("interstitial onRequestStart: $placementId")
                // For 1001 only, half a second after its request starts, the earliest recorded
                // auction body is printed without its "auction " prefix; every 1001 request
                // schedules this again, and first still picks the same auction.
                if (placementId == "1001") {
                    content.postDelayed({
                        report("auction client_params at the server: " +
                            server.requests().first { it.startsWith("auction ") }.removePrefix("auction "))
                    }, 500)
                }
            }
        })
        // Rewarded steps: the hide of 1002 reports impression depths and fires three interstitial
        // requests, while the hide of 1010 ends the ad rounds and moves on to the offer wall.
        Rewarded.setRewardedListener(object : RewardedListener {
            override fun onShow(placementId: String, impressionData: ImpressionData) =
                report("rewarded onShow: $placementId ${describe(impressionData)}")
            override fun onClick(placementId: String) = report("rewarded onClick: $placementId")
            override fun onHide(placementId: String) {
                report("rewarded onHide: $placementId")
                // 1010 belongs to the second round: after a second the tracking requests are
                // reported, the exchange bid goes back to 0.0 and the offer wall starts; the
                // return skips the requests below.
                if (placementId == "1010") {
                    content.postDelayed({
                        // Matches a method word, a space and one of three paths with a query, e.g.
                        // "GET /click?id=1", but not "POST /dau".
                        server.requests().filter { it.matches(Regex("\\S+ /(impression|click|completion)\\?.*")) }
                            .forEach { report("tracking at the server: $it") }
                        server.exchangeBid = 0.0
                        startOfferWall()
                    }, 1000)
                    return
                }
                report("impression depth: interstitial ${Interstitial.getImpressionDepth()} rewarded ${Rewarded.getImpressionDepth()}")
                // Capped by its frequency limit, a no-fill, and an id that is not a number.
                Interstitial.request("1001")
                Interstitial.request("1004")
                Interstitial.request("first")
            }
            override fun onShowFailure(placementId: String, impressionData: ImpressionData) =
                report("rewarded onShowFailure: $placementId")
            override fun onAvailable(placementId: String) {
                report("rewarded onAvailable: $placementId")
                // Each rewarded placement is shown the first time it becomes available.
                if (shown.add(placementId)) Rewarded.show(placementId, this@ExampleActivity)
            }
            override fun onUnavailable(placementId: String) = report("rewarded onUnavailable: $placementId")
            override fun onCompletion(placementId: String, userRewarded: Boolean) =
                report("rewarded onCompletion: $placementId $userRewarded")
            override fun onRequestStart(placementId: String, requestId: String) =
                report("rewarded onRequestStart: $placementId")
        })
        Interstitial.request("1001")
    }

    /**
     * Shared by the Banner API placements and the BannerView. Only 1003 drives the chain: its
     * first show triggers a refresh, its second starts the native step, and later shows change
     * nothing.
     */
    private val bannerListener = object : BannerListener {
        override fun onError(placementId: String, error: BannerError) =
            report("banner onError: $placementId ${error.errorMessage}")
        override fun onLoad(placementId: String) = report("banner onLoad: $placementId")
        override fun onShow(placementId: String, impressionData: ImpressionData) {
            report("banner onShow: $placementId ${describe(impressionData)}")
            if (placementId != "1003") return
            // bannerShows is declared further down but is initialised during construction, before
            // any callback can run.
            bannerShows++
            report("banners in the content frame: ${bannersOnScreen()}")
            if (bannerShows == 1) {
                // 1003 was shown with RefreshMode.MANUAL, so a new 1003 banner comes from this
                // call.
                Banner.refresh(placementId)
            } else if (bannerShows == 2) {
                requestNativeAds()
            }
        }
        override fun onClick(placementId: String) = report("banner onClick: $placementId")
        override fun onRequestStart(placementId: String, requestId: String) =
            report("banner onRequestStart: $placementId")
    }

    /** A banner in the Activity's content, one in a BannerView, and a no-fill banner. */
    fun showBanners() {
        // Set before any show, so every banner callback reaches the shared listener.
        Banner.setBannerListener(bannerListener)
        Banner.show("1003", BannerOptions().setRefreshMode(BannerOptions.RefreshMode.MANUAL), this)
        // 1005 sits inside content, 150 px high and centred; its listener is set before load, so
        // the load result reaches bannerListener too.
        bannerView = BannerView(this, "1005").also {
            it.bannerListener = bannerListener
            content.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 150, Gravity.CENTER))
            it.load()
        }
        // 1007 is the placement with the nofill instance, placed at the top.
        Banner.show("1007", BannerOptions().placeAtTheTop(), this)
    }

    /**
     * Number of onShow calls for 1003 alone.
     */
    private var bannerShows = 0

    /** The offer wall: started with virtual currency, shown, then asked for coins, gems and an unknown currency. */
    fun startOfferWall() {
        val currencyListener = object : VirtualCurrencyListener {
            override fun onVirtualCurrencySuccess(response: VirtualCurrencySuccessfulResponse) =
                report("offer wall currency: ${response.deltaOfCoins} ${response.currencyName} (${response.currencyId}, " +
                    "transaction ${response.latestTransactionId}, default ${response.isDefault})")
            // An error ends the flow with a summary of what the server received.
            override fun onVirtualCurrencyError(error: VirtualCurrencyErrorResponse) {
                report("offer wall currency error: ${error.error} ${error.serverErrorMessage} (${error.currencyId})")
                val received = server.requests()
                // Events are counted by the text after "event ", so ["event a", "event a", "event
                // b"] gives {a=2, b=1}.
                report("events at the server: " + received.filter { it.startsWith("event ") }
                    .groupingBy { it.removePrefix("event ") }.eachCount())
                report("active-user reports at the server: " + received.count { it.startsWith("POST /dau") })
                report("Ignite credentials requests at the server: " + received.count { it.startsWith("POST /init") })
                // last reads the most recent auction body, unlike the first used in
                // onRequestStart.
                report("one-DT id in the last auction: " +
                    JSONObject(received.last { it.startsWith("auction ") }.removePrefix("auction ")).optString("oneDTID"))
            }
        }
        // Started with the security token and currencyListener, then shown at once.
        OfferWall.start(this, "ofw-app-7", object : OfferWallListener {
            override fun onShow(placementId: String?) = report("offer wall onShow: $placementId")
            override fun onShowError(placementId: String?, error: OfferWallError) =
                report("offer wall onShowError: $placementId $error")
            override fun onClose(placementId: String?) {
                report("offer wall onClose: $placementId")
                // Without options the default currency is asked for; gems and stars follow half a
                // second later.
                OfferWall.requestCurrency()
                content.postDelayed({
                    OfferWall.requestCurrency(VirtualCurrencyRequestOptions(currencyId = "gems"))
                    OfferWall.requestCurrency(VirtualCurrencyRequestOptions(currencyId = "stars"))
                }, 500)
            }
        }, false, VirtualCurrencySettings("ofw-security-token", currencyListener))
        OfferWall.show(OfferWallShowOptions(), "ofw-placement")
    }

    /** A native ad rendered in a NativeAdView, its call to action clicked, and a no-fill one. */
    fun requestNativeAds() {
        // Requests go to 1006 and 1008, the latter carrying the nofill instance; both share this
        // listener.
        val loadListener = object : NativeAdLoadListener {
            override fun onLoad(placementId: String, nativeAd: NativeAd) {
                report("native onLoad: $placementId")
                // The ad listener is set before the ad is bound to a view.
                nativeAd.adListener = object : NativeAdListener {
                    override fun onShow(placementId: String, impressionData: ImpressionData) =
                        report("native onShow: $placementId ${describe(impressionData)}")
                    override fun onClick(placementId: String) {
                        report("native onClick: $placementId")
                        // A second later the banner is hidden, then destroyed; each takes effect on the main thread.
                        content.postDelayed({
                            Banner.hide("1003")
                            content.postDelayed({
                                report("banners in the content frame after hide: ${bannersOnScreen()}")
                                Banner.destroy("1003")
                                nativeView?.destroy()
                                content.postDelayed({
                                    report("banners in the content frame after destroy: ${bannersOnScreen()}")
                                    // The exchange now bids 3.00, above the waterfall's 2.00: it wins the next auctions.
                                    server.exchangeBid = 3.0
                                    Interstitial.request("1009")
                                }, 500)
                            }, 500)
                        }, 1000)
                    }
                    override fun onError(placementId: String, error: NativeAdError) =
                        report("native onError: $placementId ${error.errorMessage}")
                }
                // The four child views are assigned and stacked in a vertical column before
                // setNativeAd, which runs only once the view is attached; the report then reads
                // back their texts and whether an icon drawable was set.
                val view = NativeAdView(this@ExampleActivity).apply {
                    titleView = TextView(context)
                    bodyView = TextView(context)
                    callToActionView = Button(context)
                    iconView = ImageView(context)
                    val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                    listOf(iconView, titleView, bodyView, callToActionView).forEach { column.addView(it) }
                    addView(column)
                    setBackgroundColor(Color.rgb(0xE8, 0xEA, 0xF6))
                }
                content.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
                view.setNativeAd(nativeAd)
                report("native ad view: title=${view.titleView?.text} text=${view.bodyView?.text} " +
                    "callToAction=${view.callToActionView?.text} icon=${view.iconView?.drawable != null}")
                // Stored so the click chain can destroy it.
                nativeView = view
                // The call to action is clicked a second after loading, which leads into the
                // onClick chain above.
                view.postDelayed({ view.callToActionView?.performClick() }, 1000)
            }
            override fun onFailedToLoad(placementId: String, error: NativeAdError) =
                report("native onFailedToLoad: $placementId ${error.errorMessage}")
            override fun onRequestStart(placementId: String, requestId: String) =
                report("native onRequestStart: $placementId")
        }
        Native.request("1006", loadListener)
        Native.request("1008", loadListener)
    }

    var nativeView: NativeAdView? = null

    /** The banners attached to the Activity's content frame, beside the app's own layout, and how many show. */
    private fun bannersOnScreen(): String {
        val frame = findViewById<ViewGroup>(android.R.id.content)
        // Every child of android.R.id.content except content counts; e.g. two such children, one
        // visible, give "2 attached, 1 visible".
        val banners = (0 until frame.childCount).map { frame.getChildAt(it) }.filter { it != content }
        return "${banners.size} attached, ${banners.count { it.visibility == View.VISIBLE }} visible"
    }

    /**
     * One line per impression: demand source, net payout, placement type, instance id and
     * impression depth.
     */
    private fun describe(data: ImpressionData) =
        "network=${data.demandSource} price=${data.netPayout} placement=${data.placementType} " +
            "instance=${data.networkInstanceId} depth=${data.impressionDepth}"

    companion object {
        const val APP_ID = "12345"
        /**
         * Handed to the server as id:type:network=instance; 1001 alone carries a fourth part,
         * 1/3600, and 1004, 1007 and 1008 carry the nofill instances.
         */
        val PLACEMENTS = listOf(
            "1001:interstitial:unityads=Interstitial_Android:1/3600",
            "1004:interstitial:unityads=Interstitial_nofill",
            "1009:interstitial:unityads=Interstitial_Exchange",
            "1010:rewarded:unityads=Rewarded_Exchange",
            "1002:rewarded:unityads=Rewarded_Android",
            "1003:banner:unityads=Banner_Android",
            "1005:banner:unityads=Banner_View",
            "1007:banner:unityads=Banner_nofill",
            "1006:native:admob=ca-native-1",
            "1008:native:admob=ca-native-nofill"
        )
        /**
         * Handed to the server as a bare name or name:key=value, with several pairs separated by
         * ';' as in the verve entry.
         */
        val NETWORKS = listOf(
            "admob", "gam", "nextgen", "ironsource", "meta", "vungle", "pangle", "bigoads",
            "applovin:sdk_key=applovin-key", "chartboost:app_signature=chartboost-signature",
            "inmobi:account_id=inmobi-account", "unityads:game_id=1234567", "mintegral:app_key=mintegral-key",
            "ogury:asset_key=OGY-123", "hyprmx:distributor_id=hyprmx-distributor",
            "verve:app_token=verve-token;bidder_app_id=verve-bidder",
            // APS price points, Base64 of {"pp-a":2500.0}
            "amazon:meta_data=eyJwcC1hIjoyNTAwLjB9"
        )
    }
}
