/*
 * The notification listener. While connected it runs one Send: each notification that another app
 * posts goes to the glasses as a Note.Item, and the commands that come back are carried out on the
 * main thread (drop, reply, open, act).
 */
package com.garritec.relay

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.garritec.hud.Note

class Listen : NotificationListenerService() {
    companion object {
        @Volatile private var connected = false
        fun ready(): Boolean = connected
    }

    private val ui = Handler(Looper.getMainLooper())
    private var send: Send? = null

    override fun onListenerConnected() {
        connected = true
        send?.stop()
        send = Send(this).also { s -> s.start { dos -> ui.post { dos.forEach { run(s, it) } } } }
    }

    override fun onListenerDisconnected() {
        connected = false
        send?.stop()
        send = null
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return
        val n = sbn.notification
        val x = n.extras
        val bigText = x.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString() ?: ""
        val app = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        } catch (e: Exception) { sbn.packageName }
        send?.push(Note.Item(
            key = sbn.key,
            app = app,
            label = x.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString() ?: "",
            title = x.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "",
            body = bigText.ifEmpty { x.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "" },
            at = sbn.postTime,
            canReply = replyAction(n) != null,
            big = bigText.isNotEmpty(),
        ))
    }

    private fun replyAction(n: Notification): Notification.Action? =
        n.actions?.firstOrNull { a -> a.remoteInputs?.isNotEmpty() == true }

    private fun find(key: String): StatusBarNotification? =
        try { activeNotifications?.firstOrNull { it.key == key } } catch (e: Exception) { null }

    private fun run(s: Send, d: Note.Do) {
        try {
            when (d) {
                is Note.Do.Drop -> cancelNotification(d.key)
                is Note.Do.Open -> find(d.key)?.notification?.contentIntent?.send()
                is Note.Do.Reply -> {
                    val a = find(d.key)?.notification?.let { replyAction(it) } ?: return
                    val fill = Intent()
                    val answers = Bundle()
                    a.remoteInputs.forEach { answers.putCharSequence(it.resultKey, d.text) }
                    RemoteInput.addResultsToIntent(a.remoteInputs, fill, answers)
                    a.actionIntent.send(this, 0, fill)
                }
                is Note.Do.Act -> {
                    val r = Act.run(this, d.line)
                    s.done(d.id, r.ok, r.msg)
                }
            }
        } catch (e: Exception) { }
    }
}
