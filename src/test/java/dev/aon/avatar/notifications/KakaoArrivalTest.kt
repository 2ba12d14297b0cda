/*
 * Tests the path from a chat notification to the overlay. KakaoNotificationListener receives a
 * posted StatusBarNotification, and KakaoArrivalPolicy decides whether it counts. An accepted
 * arrival sets settings.lastMessage and shows a SpeechBubbleView over a running
 * AvatarOverlayService. The setup enables the setting, grants listener access and allows all
 * interruptions. It then starts the overlay and waits six seconds before connecting the listener.
 * policyRules drives the policy alone and shows its order of checks, duplicate memory and spacing
 * between accepted arrivals.
 */
package dev.aon.avatar.notifications

import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.service.notification.StatusBarNotification
import dev.aon.avatar.Hosts
import dev.aon.avatar.Hosts.app
import dev.aon.avatar.Hosts.settings
import dev.aon.avatar.Hosts.window
import dev.aon.avatar.overlay.AvatarOverlayService
import dev.aon.avatar.overlay.SpeechBubbleView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KakaoArrivalTest {
    private val overlay = Robolectric.buildService(AvatarOverlayService::class.java)
    private val listener = Robolectric.buildService(KakaoNotificationListener::class.java)

    @Before
    fun home() {
        settings.kakaoArrivalEnabled = true
        settings.lastMessage = "안녕"
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(KakaoNotificationAccess.component(app), true)
        app.getSystemService(NotificationManager::class.java).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        Hosts.onHome()
        overlay.create()
        // The startup bubble for the earlier lastMessage has to be gone before the test asserts
        // that no bubble is shown; the overlay test expects it to vanish within six seconds.
        Hosts.idle(6.0)
        listener.create().get().onListenerConnected()
    }

    @After
    fun stop() { listener.destroy(); overlay.destroy() }

    /**
     * Incremented on each post, so no two notifications share an id.
     */
    private var id = 0
    private fun post(category: String? = Notification.CATEGORY_MESSAGE) {
        val notification = Notification.Builder(app, "chat").setCategory(category).build()
        listener.get().onNotificationPosted(StatusBarNotification(
            "com.kakao.talk", "com.kakao.talk", ++id, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis(),
        ))
    }

    @Test
    fun aMessageMakesTheCharacterReactAndSpeak() {
        assertNull(window<SpeechBubbleView>())
        post()
        assertEquals(KakaoArrivalPolicy.MESSAGE, settings.lastMessage)
        assertEquals(KakaoArrivalPolicy.MESSAGE, window<SpeechBubbleView>()!!.text.toString())
        // Disconnecting removes the bubble and clears KakaoArrivalBridge.connected.
        listener.get().onListenerDisconnected()
        assertNull(window<SpeechBubbleView>())
        assertFalse(KakaoArrivalBridge.connected)
    }

    @Test
    fun thePipelineWaitsForTheSettingAndAccess() {
        // A post with the setting off, and another with access revoked, must both be dropped:
        // lastMessage keeps its setup value and the overlay stays visible.
        settings.kakaoArrivalEnabled = false
        post()
        settings.kakaoArrivalEnabled = true
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationListenerAccessGranted(KakaoNotificationAccess.component(app), false)
        post()
        assertNotEquals(KakaoArrivalPolicy.MESSAGE, settings.lastMessage)
        assertTrue(AvatarOverlayService.visible)
    }

    @Test
    fun policyRules() {
        // Every call uses connectedAt 1,000,000 and passes 1,000,000 as the fourth argument.
        // Unless a call overrides them, it also uses posted 1,000,000 and now 50,000.
        val policy = KakaoArrivalPolicy(connectedAt = 1_000_000L)
        fun accept(
            fingerprint: String, posted: Long = 1_000_000L, now: Long = 50_000L, packageName: String = KakaoArrivalPolicy.PACKAGE,
            category: String? = "msg", summary: Boolean = false, ongoing: Boolean = false, eligible: Boolean = true,
        ) = policy.accept(packageName, fingerprint, posted, 1_000_000L, now, category, summary, ongoing, eligible)

        assertFalse(accept("a", packageName = "com.example.chat"))
        assertFalse(accept("b", summary = true))
        assertFalse(accept("c", ongoing = true))
        assertFalse(accept("d", category = "email"))
        // A post 1 before connectedAt is refused, and one 2,001 after it is already refused too.
        assertFalse(accept("e", posted = 999_999L))
        assertFalse(accept("f", posted = 1_002_001L))
        assertFalse(accept("g", eligible = false))
        // g is refused even though it is now eligible, so a fingerprint seen on an ineligible post
        // is remembered.
        assertFalse(accept("g"))
        assertTrue(accept("h", category = null))
        // The same fingerprint 10,000 later is still a duplicate; at 400,000, 350,000 after its
        // accept, h is accepted again.
        assertFalse(accept("h", now = 60_000L))
        // After h was accepted at 50,000, another arrival needs now to be at least 58,000: 57,999
        // is refused and 58,000 is accepted.
        assertFalse(accept("i", now = 57_999L))
        assertTrue(accept("j", now = 58_000L))
        assertTrue(accept("h", now = 400_000L))
        // A fresh policy with connectedAt 0 still refuses a post at 1,000,000 when the fourth
        // argument is 1,015,001 and now is 0.
        assertFalse(KakaoArrivalPolicy(connectedAt = 0L).accept(KakaoArrivalPolicy.PACKAGE, "k", 1_000_000L, 1_015_001L, 0L, null, false, false, true))
    }
}
