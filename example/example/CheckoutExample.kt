package example

import android.app.Activity
import android.os.Looper
import android.widget.RadioGroup
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.TapCheckResultCallback
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.initializer.TapCheckoutInitializer
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.login.api.StandInLoginService
import com.unity3d.player.UnityPlayer
import java.math.BigDecimal
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PaymentServerStandIn
import standin.StandInAndroidKeyStore
import unnamed.CatoFullVersionGraceStore

/**
 * The example: under Robolectric it does the host's part (the game app and the maker's core SDK) around
 * the library, and prints what the library reports. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutExample {

    /**
     * Polls the condition and idles the main looper between checks, for at most 20 seconds. On
     * timeout it returns silently, so a later step sees whatever state was reached, for example
     * checkoutResult still null.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The pause lets work on other threads, such as IO-dispatcher requests, finish between
            // idles, since that work does not run on the main looper.
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The payment API server stand-in on this machine, and the library pointed at it.
        val server = PaymentServerStandIn().start()
        TapPaymentConfig.apiBaseUrl = server.baseUrl
        // The maker's core SDK: a signed-in player and the app's lifecycle.
        StandInLoginService.signIn("example-player")
        TapActivityLifecycleTracker.init(app)
        // Starts the core first and then the checkout layer; the region given here is what
        // CheckOutNet sends as "region", here "CN".
        TapCheckoutInitializer.init(app, "example-client", RegionType.CN)

        // The game's server creates the transaction the player is to pay.
        val transactionId = server.createTransaction("order-42", "6.00", "CNY", "60 gems")
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        val params = TapTapCheckOutParams(
            "order-42", PaymentBusinessType.GAME, null, TapTapGoodsDetail("gems-60", "60 gems", 1), "",
            "60 gems", TapTapPriceBean(BigDecimal("6.00"), "CNY"), transactionId
        )
        // Set from the callback on the main thread, which only runs while the looper is idled, so
        // the test polls it rather than reading it at once.
        var checkoutResult: String? = null
        // open does not show a page itself: it starts PaymentActivity from the game activity, so
        // the test has to pick up the recorded intent.
        TapTapCheckOut.Builder().params(params).build()!!.open(game.get(), object : TapCheckResultCallback {
            override fun onCheckResultUpdated(result: TapPaymentResult<Unit>, transaction: TapTapTransaction?) {
                checkoutResult = "$result, transaction=${transaction?.transactionId}"
            }
        })

        // Android starts the page the library asked for.
        idleUntil { shadowOf(game.get()).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the intent the shadow recorded. The page reads
        // "checkout_params" from it in onCreate and fetches the methods right away.
        val page = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(game.get()).nextStartedActivity).setup()
        val methods = page.get().findViewById<RadioGroup>(R.id.methods)
        idleUntil { methods.childCount > 0 }
        // Each row is a RadioButton whose text is the method's display name or, lacking one, its
        // method code.
        println("Checkout page shows: " + (0 until methods.childCount).map { (methods.getChildAt(it) as android.widget.TextView).text })

        // The player closes the page with back.
        @Suppress("DEPRECATION")
        page.get().onBackPressed()
        // Back reaches finishWithResult. Unless a purchase succeeded or failed, the saved status
        // maps to a Cancel result.
        idleUntil { checkoutResult != null }
        println("Checkout listener got: $checkoutResult")
        server.stop()

        // The Unity game keeps its record beside its signature in the device keystore (stand-in).
        StandInAndroidKeyStore.install()
        UnityPlayer.currentActivity = game.get()
        println("CatoFullVersionGraceStore.write: " + CatoFullVersionGraceStore.write("full-version-grace-until=2027-01-15"))
        println("CatoFullVersionGraceStore.read: " + CatoFullVersionGraceStore.read())
    }
}
