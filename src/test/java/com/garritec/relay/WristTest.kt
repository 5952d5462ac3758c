package com.garritec.relay

import android.app.Notification
import android.app.NotificationManager
import android.media.session.MediaSession
import com.garritec.stubs.Glasses
import com.garritec.stubs.Start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The wrist remote through the app's own Wrist service against the in-process glasses stand-in. */
@RunWith(RobolectricTestRunner::class)
class WristTest {
    private val app = RuntimeEnvironment.getApplication()
    private val g = Glasses(out = {})
    private var service: ServiceController<Wrist>? = null

    @After
    fun stop() {
        service?.destroy()
        g.stop()
    }

    private fun start(): Wrist {
        service = Robolectric.buildService(Wrist::class.java).create()
        return service!!.get()
    }

    /** What the system does for a media button: calls the session's own callback binder. */
    private fun button(w: Wrist, name: String, vararg args: Int) {
        val s = Wrist::class.java.getDeclaredField("session").apply { isAccessible = true }.get(w) as MediaSession
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(s)
        val m = stub.javaClass.methods.first { it.name == name }.apply { isAccessible = true }
        m.invoke(stub, "watch", 0, 0, *args.toTypedArray())
        ShadowLooper.idleMainLooper()
    }

    private fun notice() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(9)
    private fun lens() = notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun card(m: MainActivity) = Start.texts(m.window.decorView)

    @Test
    fun pressesReachTheGlassesAndTheAnswerShows() {
        assertTrue(Peer(app).take(g.address))
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(m, "손목 리모컨 켜기")
        assertEquals(Wrist::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val w = start()
        until { lens() == "시계" }
        button(w, "onNext")
        until { Wrist.shown == "알림" && lens() == "알림" }
        button(w, "onPlay")
        button(w, "onPlay")
        until { Wrist.shown == "메뉴 · 알림" }
        val choose = shadowOf(notice().actions[1].actionIntent).savedIntent
        service!!.withIntent(choose).startCommand(0, 2)
        ShadowLooper.idleMainLooper(Wrist.DOUBLE_MS, TimeUnit.MILLISECONDS)
        until { Wrist.shown == "알림" }
        assertEquals(listOf("next", "hold", "ok"), g.keysPressed)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(card(m).toString(), card(m).any { it.startsWith("마지막: ⏯ 고르기 · ") && it.endsWith("초 전\n렌즈: 알림") })
    }

    @Test
    fun onePressIsOkAndTwoQuickPressesAreHold() {
        assertTrue(Peer(app).take(g.address))
        val w = start()
        button(w, "onPlay")
        ShadowLooper.idleMainLooper(Wrist.DOUBLE_MS - 100, TimeUnit.MILLISECONDS)
        Thread.sleep(300)
        assertTrue("not yet: a second press may follow", g.keysPressed.isEmpty())
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        button(w, "onPause")
        ShadowLooper.idleMainLooper(Wrist.DOUBLE_MS - 100, TimeUnit.MILLISECONDS)
        button(w, "onPlay")
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        until { g.keysPressed.size >= 2 }
        Thread.sleep(300)
        assertEquals(listOf("ok", "hold"), g.keysPressed)
    }

    @Test
    fun volumeButtonsOnlyWithTheSwitchAndTheSwitchRestartsTheRemote() {
        assertTrue(Peer(app).take(g.address))
        button(start(), "onAdjustVolume", 1)
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(m, "시계 소리 단추도 쓰기")
        assertTrue(Wrist.volume(app))
        assertEquals(Wrist::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(Wrist::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val w = start()
        button(w, "onAdjustVolume", 1)
        button(w, "onAdjustVolume", -1)
        until { g.keysPressed.size >= 2 }
        assertEquals(listOf("hold", "back"), g.keysPressed)
    }

    @Test
    fun failureTextWhenUnpairedOrRefused() {
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        button(start(), "onNext")
        until { Wrist.problem == "먼저 안경과 짝지어 주세요" }
        assertTrue(Peer(app).take("http://127.0.0.1:${g.port}/?k=notthekey"))
        button(service!!.get(), "onNext")
        until { Wrist.problem.startsWith("열쇠가 맞지 않습니다") }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(card(m).contains(Wrist.problem))
    }
}
