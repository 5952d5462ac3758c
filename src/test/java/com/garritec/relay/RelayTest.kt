package com.garritec.relay

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.view.View
import android.widget.Button
import com.garritec.hud.Note
import com.garritec.stubs.Glasses
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Waits up to 15 s for [what], running the main looper meanwhile. */
fun until(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!what() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
    assertTrue(what())
}

/** Clicks the one button (or check box) on [a] whose text holds [text]. */
fun tap(a: Activity, text: String) {
    val found = ArrayList<View>()
    a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    found.single { it is Button }.performClick()
}

/** Posts a chat notification from another app to [listen], as the system would. */
fun post(listen: Listen): String {
    val app = RuntimeEnvironment.getApplication()
    app.getSystemService(NotificationManager::class.java)
        .createNotificationChannel(NotificationChannel("chat", "chat", NotificationManager.IMPORTANCE_DEFAULT))
    val answer = PendingIntent.getBroadcast(app, 0, Intent("com.example.REPLY"), PendingIntent.FLAG_MUTABLE)
    val n = Notification.Builder(app, "chat")
        .setSmallIcon(android.R.drawable.sym_def_app_icon)
        .setContentTitle("민수")
        .setContentText("저녁 먹었어?")
        .setContentIntent(PendingIntent.getActivity(app, 1, Intent("com.example.OPEN"), PendingIntent.FLAG_IMMUTABLE))
        .addAction(Notification.Action.Builder(null, "답장", answer)
            .addRemoteInput(RemoteInput.Builder("answer").build()).build())
        .build()
    val key = shadowOf(listen).addActiveNotification("com.example.chat", 1, n)
    listen.onNotificationPosted(listen.activeNotifications.first { it.key == key })
    return key
}

/** The relay through the app's own Listen and Send against the in-process glasses stand-in. */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val g = Glasses(out = {})
    private val listen = Robolectric.buildService(Listen::class.java).create().get()

    @After
    fun stop() {
        listen.onListenerDisconnected()
        g.stop()
    }


    @Test
    fun notificationReachesTheGlasses() {
        assertTrue(Peer(app).take(g.address))
        listen.onListenerConnected()
        val key = post(listen)
        until { g.items.isNotEmpty() }
        val it = g.items[0]
        assertEquals(key, it.key)
        assertEquals("com.example.chat", it.app)
        assertEquals("민수", it.title)
        assertEquals("저녁 먹었어?", it.body)
        assertTrue(it.canReply)
    }

    @Test
    fun commandsComeBackAndAreCarriedOut() {
        assertTrue(Peer(app).take(g.address))
        listen.onListenerConnected()
        val key = post(listen)
        g.queue(Note.Do.Reply(key, "응 먹었어"))
        g.queue(Note.Do.Open(key))
        g.queue(Note.Do.Act("7", "copy\ttext=안녕"))
        g.queue(Note.Do.Drop(key))
        until { g.dones.isNotEmpty() && listen.activeNotifications.none { it.key == key } }
        assertEquals("7 1 휴대폰 클립보드에 넣었습니다", g.dones[0])
        val sent = shadowOf(app).broadcastIntents.first { it.action == "com.example.REPLY" }
        assertEquals("응 먹었어", RemoteInput.getResultsFromIntent(sent).getCharSequence("answer"))
        assertEquals("com.example.OPEN", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun wrongKeyTellsToPairAgain() {
        assertTrue(Peer(app).take("http://127.0.0.1:${g.port}/?k=notthekey"))
        val s = Send(app)
        s.start { }
        try {
            until { s.lastError.isNotEmpty() }
            assertTrue(s.lastError, s.lastError.startsWith("열쇠가 맞지 않습니다"))
        } finally { s.stop() }
    }
}
