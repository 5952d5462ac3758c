package com.garritec.relay

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import com.garritec.stubs.Captions
import com.garritec.stubs.Glasses
import com.garritec.stubs.Start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The token that the phone's screen-capture consent screen hands back; stopping it tells the projection, as the system does. */
fun consent(): Intent = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", object : IMediaProjection.Stub() {
    private var cb: IMediaProjectionCallback? = null
    override fun start(cb: IMediaProjectionCallback?) { this.cb = cb }
    override fun stop() { cb?.onStop() }
    override fun canProjectAudio() = true
    override fun canProjectVideo() = false
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(cb: IMediaProjectionCallback?) {}
    override fun unregisterCallback(cb: IMediaProjectionCallback?) {}
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(c: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(id: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(id: Int) {}
})

/** Plays [chunks] of 100 ms at 16 kHz, each a square wave of the given height (0 is silence), then silence. */
fun play(vararg chunks: Pair<Int, Int>) {
    val samples = chunks.flatMap { (n, height) -> List(n * 1600) { i -> if (i % 2 == 0) height else -height } }
    var at = 0
    ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                if (at >= samples.size) Thread.sleep(20)
                for (i in 0 until size) a[off + i] = (samples.getOrNull(at++) ?: 0).toShort()
                return size
            }
        }
    }
}

/** The phone's audio service taking the playback-capture policy that Capture's recorder registers. */
@Implements(AudioManager::class)
class PlaybackCapture : ShadowAudioManager() {
    companion object {
        @JvmStatic @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int { policy.setRegistration("phone"); return 0 }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackCapture::class])
class HearTest {
    private val app = RuntimeEnvironment.getApplication()
    private val g = Glasses(out = {})
    private val c = Captions(out = {})
    private var service: ServiceController<Capture>? = null

    @After
    fun stop() {
        service?.destroy()
        g.stop()
        c.stop()
    }

    @Test
    fun soundComesBackAsCaptions() {
        g.live = { c.session }
        assertTrue(Peer(app).take(g.address))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        play(30 to 3000, 10 to 0, 30 to 1500, 40 to 0)
        val h = Robolectric.buildActivity(Hear::class.java).setup().get()
        tap(h, "켜기")
        val ask = shadowOf(h)
        until { ask.peekNextStartedActivityForResult() != null }
        ask.receiveResult(ask.nextStartedActivityForResult.intent, Activity.RESULT_OK, consent())
        val started = shadowOf(app).nextStartedService
        service = Robolectric.buildService(Capture::class.java, started).create().startCommand(0, 1)
        until { c.captions.size == 2 && Capture.last == c.captions[1] }
        Thread.sleep(2000)
        assertEquals(listOf("소리 3.5초 · 크기 2777", "소리 4.0초 · 크기 1299"), c.captions)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(Start.texts(h.window.decorView).contains("소리 4.0초 · 크기 1299"))
        tap(h, "끄기")
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        until { c.stopped }
        assertEquals("껐습니다", Capture.state)
    }

    private fun capture(base: String, key: String, sound: () -> Unit = { play(30 to 3000, 10 to 0) }) {
        service?.destroy()
        Capture.prefs(app).edit().putString("base", base).putString("key", key).apply()
        sound()
        val start = Intent().putExtra(Capture.EXTRA_CODE, Activity.RESULT_OK).putExtra(Capture.EXTRA_DATA, consent())
        service = Robolectric.buildService(Capture::class.java, start).create().startCommand(0, 1)
    }

    @Test
    fun serverErrorsKeepListeningAndARefusedKeyEndsTheSession() {
        capture(c.base + "/old", c.key)
        until { Capture.state == "서버가 받지 못했습니다 (404) · 계속 듣는 중" }
        assertTrue(Capture.running)
        capture(c.base, "notthekey")
        until { Capture.state == "열쇠가 끝났습니다. 이음 휴대폰 화면에서 다시 켜 주세요" }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("열쇠가 끝났습니다. 이음 휴대폰 화면에서 다시 켜 주세요", Capture.state)
        assertFalse(Capture.running)
        assertTrue(c.captions.isEmpty())
    }

    @Test
    fun aRecorderThatFailsEndsTheSession() {
        capture(c.base, c.key) {
            ShadowAudioRecord.setSourceProvider {
                object : ShadowAudioRecord.AudioRecordSource {
                    override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean) = AudioRecord.ERROR_DEAD_OBJECT
                }
            }
        }
        until { Capture.state == "소리를 듣다가 멈췄습니다" }
        assertFalse(Capture.running)
        until { c.stopped }
    }
}
