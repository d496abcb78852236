/*
 * Gives every Robolectric test the same host: a fresh PaymentServerStandIn whose baseUrl the
 * library calls, a signed-in player, the lifecycle tracker and checkout started on the test
 * application, and a resumed game activity. Tests run on the main thread, so anything the library
 * posts to it runs only while waitUntil idles the looper; awaitOnMain and startedIntent are built
 * on that loop.
 */
package com.taptap.payment

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.taptap.payment.checkout.initializer.TapCheckoutInitializer
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.login.api.StandInLoginService
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import standin.PaymentServerStandIn

/** The host's part for each test: the server stand-in, a signed-in player, the library's start and a game activity. */
@RunWith(RobolectricTestRunner::class)
abstract class PaymentTestBase {
    lateinit var server: PaymentServerStandIn
    lateinit var game: ActivityController<Activity>

    @Before
    fun startHost() {
        server = PaymentServerStandIn().start()
        // Set before the checkout starts and before any payment, so this test's requests go to the
        // server's baseUrl.
        TapPaymentConfig.apiBaseUrl = server.baseUrl
        StandInLoginService.signIn("player-token")
        // Started on the application before any activity is built; GenericPayment waits on this
        // tracker's foreground callback, which leaveAndReturn drives.
        TapActivityLifecycleTracker.init(RuntimeEnvironment.getApplication())
        TapCheckoutInitializer.init(RuntimeEnvironment.getApplication(), "client-id", RegionType.CN)
        game = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun stopHost() {
        server.stop()
    }

    /** Runs the main looper until the condition holds. */
    fun waitUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Robolectric's paused main looper runs posted work only when idled, so this is where
            // Main-dispatched resumes and UI updates happen.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The block runs on IO in its own scope, leaving the main thread free for waitUntil; a thrown
     * exception stays in the Deferred.
     */
    fun <T> inBackground(block: suspend () -> T): Deferred<T> = CoroutineScope(Dispatchers.IO).async { block() }

    fun <T> Deferred<T>.awaitOnMain(): T {
        waitUntil { isCompleted }
        @Suppress("OPT_IN_USAGE")
        return getCompleted()
    }

    /** Waits for the activity to start the intent the condition picks, and takes it off the list. */
    fun startedIntent(from: Activity, condition: (Intent) -> Boolean): Intent {
        // peek leaves the intent queued until it matches, then nextStartedActivity takes that same
        // intent off the queue.
        waitUntil { shadowOf(from).peekNextStartedActivity()?.let(condition) == true }
        return shadowOf(from).nextStartedActivity
    }

    /** The player leaves for the browser, then comes back to the app. */
    fun leaveAndReturn(controller: ActivityController<*>) {
        // Callers stop the game first, so this controller is the only started activity as it stops
        // and starts again.
        controller.pause().stop()
        controller.start().resume()
    }

    fun trackEvents(): List<String> = ShadowLog.getLogsForTag("PaymentTrack").map { it.msg }

    class RecordingListener : TapTapPaymentListener {
        val events = CopyOnWriteArrayList<String>()
        var created: TapTapTransaction? = null
        var failure: PaymentException? = null

        override fun onCreated(transaction: TapTapTransaction) {
            created = transaction
            events += "created"
        }

        override fun onProcess(transaction: TapTapTransaction) {
            events += "process"
        }

        override fun onSuccess(transaction: TapTapTransaction) {
            events += "success:${transaction.transactionId}"
        }

        override fun onFailure(transaction: TapTapTransaction?, e: PaymentException) {
            failure = e
            events += "failure"
        }
    }
}
