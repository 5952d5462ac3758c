/*
 * Turns Bluetooth media buttons and its own notification buttons into short command words and
 * sends each one to the paired glasses over the network. A MediaSession kept in the playing state
 * receives play, pause, skip and, if enabled, volume events. press() folds play and pause into
 * single or double taps, and pass() records the word and queues a request on one background
 * thread. Each reply is split into two lines that update the session metadata and the notification
 * on the main thread. Status for other screens lives in the companion's volatile fields.
 */
package com.garritec.relay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaMetadata
import android.media.VolumeProvider
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.garritec.hud.Seal
import java.util.concurrent.Executors

/**
 * 손목 리모컨 — 블루투스 미디어 버튼(시계·이어버드 등)을 MediaSession 한 개로 받아 안경으로 보낸다.
 *
 *  · 누름 = 고르기(ok)
 *  · 빠른 두 번 누름 = hold(메뉴)
 *  · 다음/이전 = next/prev
 *  · 볼륨(설정에서 켰을 때) 올림 = hold, 내림 = back
 *
 * 세션은 계속 "재생 중" 상태로 두고, 설정에 따라 묵음 트랙을 재생한다.
 */
class Wrist : Service() {

    /**
     * Set in onCreate and used by call() on the network thread for the glasses' address and key.
     */
    private lateinit var peer: Peer
    private var session: MediaSession? = null
    /**
     * Main-thread handler; the single-tap timer and metadata updates run here, so tapAt is only
     * touched on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * One thread runs every request in submission order, so a burst of presses reaches the glasses
     * in the order pressed; shutdownNow in onDestroy drops queued ones.
     */
    private val net = Executors.newSingleThreadExecutor()

    /**
     * Playback position reported by playing(); no real audio position lies behind it.
     */
    private var pos = 0L
    // 한 번 누름은 유예 끝에 ok 로 보내고, 유예 안의 두 번째 누름은 hold 로 보낸다.
    private var tapAt = 0L
    /**
     * Fires DOUBLE_MS after a first tap that got no second tap; clearing tapAt here makes the next
     * press start a new pair instead of pairing with a tap already sent as ok.
     */
    private val single = Runnable {
        tapAt = 0L
        pass("ok")
    }

    override fun onCreate() {
        super.onCreate()
        peer = Peer(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "손목 리모컨", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })

        val s = MediaSession(this, "glim-wrist")
        s.setCallback(object : MediaSession.Callback() {
            override fun onPlay() { press() }
            override fun onPause() { press() }
            override fun onSkipToNext() { pass("next") }
            override fun onSkipToPrevious() { pass("prev") }
        })
        // 볼륨 버튼은 선택사항 — 켜면 올림=hold, 내림=back 을 보내고, 끄면 폰 볼륨으로 남는다.
        if (volume(this)) s.setPlaybackToRemote(object : VolumeProvider(VolumeProvider.VOLUME_CONTROL_RELATIVE, 10, 5) {
            // Relative control with max 10 and current 5; only the sign of each adjustment
            // matters, and a zero step sends nothing.
            override fun onAdjustVolume(d: Int) {
                if (d > 0) pass("hold") else if (d < 0) pass("back")
            }
        })
        session = s
        playing()
        title("Glim 리모컨", "안경")
        s.isActive = true

        // The session exists by now, so the first notification already carries the media style and
        // session token.
        startForeground(ID, notice(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        on = true
        problem = ""
        if (quiet(this)) startHush()

        // 시작할 때 안경에 떠 있는 것을 받아 표시한다.
        net.execute { reply(call("/shown")) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY the service can be restarted with a null intent, which matches no
        // branch and sends nothing.
        when (intent?.getStringExtra(ACT)) {   // 알림 버튼
            "ok" -> press()
            "next" -> pass("next")
            "prev" -> pass("prev")
        }
        return START_STICKY
    }

    override fun onDestroy() {
        on = false
        hushing = false
        // Clearing hushing first lets the writer loop end; if the track is released while it is
        // inside write(), the exception breaks the loop instead.
        try {
            hush?.stop(); hush?.release()
        } catch (_: Exception) {
        }
        hush = null
        session?.let { it.isActive = false; it.release() }
        session = null
        // Drops a pending single tap so no ok is sent after shutdown.
        ui.removeCallbacksAndMessages(null)
        net.shutdownNow()
        super.onDestroy()
    }

    /** 재생/일시정지 버튼 — 한 번=ok, 짧은 두 번=hold. */
    private fun press() {
        val now = SystemClock.elapsedRealtime()
        // Example: taps at 1000 and 1400 ms are 400 apart, under 700, so hold is sent and the
        // pending ok cancelled; a second tap at 1800 ms comes after single has already run and
        // reset tapAt, so it starts a new pair.
        if (tapAt != 0L && now - tapAt < DOUBLE_MS) {
            tapAt = 0
            ui.removeCallbacks(single)
            pass("hold")
        } else {
            tapAt = now
            ui.removeCallbacks(single)
            ui.postDelayed(single, DOUBLE_MS)
        }
        playing()   // 재생 중 상태를 유지한다.
    }

    private fun pass(word: String) {
        // Written before the request is queued, so the screen shows the word even if the glasses
        // never answer.
        last = word; lastAt = System.currentTimeMillis()
        playing()
        net.execute { reply(call("/key?do=$word")) }
    }

    /**
     * Runs on the network thread; a failed call yields null and leaves the display unchanged, with
     * the cause already stored in problem.
     */
    private fun reply(r: String?) {
        if (r == null) return
        val (top, bot) = split(r)
        // Example: "A\tB" splits to top B and bot A, giving shown "A · B" and a session title of B
        // over artist A; "Menu" alone gives top Menu and bot Glim, so shown is just "Menu".
        shown = if (bot == "Glim" || bot == top) top else "$bot · $top"
        // A reply that comes after onDestroy finds no session and reposts nothing.
        ui.post { if (session != null) title(top, bot) }
    }

    /** 세션을 재생 중으로 보이게 한다(호출마다 위치를 1초씩 늘린다). */
    private fun playing() {
        // Each call moves the position on by one second, so every press reports a changed state.
        pos += 1000
        session?.setPlaybackState(
            PlaybackState.Builder()
                .setActions(ACTIONS)
                .setState(PlaybackState.STATE_PLAYING, pos, 0f)   // 속도 0 — 위치는 호출할 때만 늘어난다.
                .build()
        )
    }

    private fun title(t: String, sub: String) {
        session?.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, t)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, sub)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Glim 손목 리모컨")
                .build()
        )
        // Reposts under the foreground ID, so the ongoing notification's text becomes the current
        // title; failures are ignored.
        runCatching { getSystemService(NotificationManager::class.java).notify(ID, notice(t)) }
    }

    private fun notice(text: String = "시계 음악 단추로 안경을 조작합니다"): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("손목 리모컨 켜짐")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(noticeAct(android.R.drawable.ic_media_previous, "이전", "prev", 1))
            .addAction(noticeAct(android.R.drawable.ic_media_pause, "고르기", "ok", 2))
            .addAction(noticeAct(android.R.drawable.ic_media_next, "다음", "next", 3))
        // Without a session the notification is built plain, with no media style.
        session?.let {
            // Indices 0, 1 and 2 are the prev, choose and next actions in the order they were
            // added.
            n.setStyle(Notification.MediaStyle().setMediaSession(it.sessionToken)
                .setShowActionsInCompactView(0, 1, 2))
        }
        return n.build()
    }

    /**
     * Each action gets its own request code because intents that differ only in extras would
     * otherwise share one PendingIntent.
     */
    private fun noticeAct(icon: Int, label: String, act: String, req: Int): Notification.Action =
        Notification.Action.Builder(
            Icon.createWithResource(this, icon), label,
            PendingIntent.getService(
                this, req, Intent(this, Wrist::class.java).putExtra(ACT, act),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        ).build()

    /** 묵음 오디오 — 소리 없는 트랙을 멈출 때까지 계속 재생한다. */
    @Volatile private var hushing = false
    private var hush: AudioTrack? = null
    /**
     * At 8000 Hz, 16-bit mono, 800 samples last 0.1 s, and the 1600-byte buffer floor holds the
     * same 0.1 s.
     */
    private fun startHush() {
        try {
            val rate = 8000
            val buf = AudioTrack.getMinBufferSize(
                rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
            ).coerceAtLeast(1600)
            val t = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(rate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                )
                .setBufferSizeInBytes(buf)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            t.play()
            hush = t
            hushing = true
            Thread({
                val sil = ShortArray(800)   // 0.1초 묵음
                while (hushing) {
                    try {
                        // In stream mode write blocks while the buffer is full, which paces the
                        // loop; a zero or negative count means nothing was written, so it sleeps
                        // 50 ms rather than spinning.
                        if (t.write(sil, 0, sil.size) <= 0) Thread.sleep(50)   // 쓰지 못하면 잠깐 쉰다.
                    } catch (_: Exception) {
                        break
                    }
                }
            }, "glim-wrist-hush").start()
        } catch (_: Exception) {
            // 묵음을 못 틀어도 손목 리모컨 자체는 동작한다.
        }
    }

    private fun call(path: String): String? {
        val url = peer.url()
        // Without a stored address no request is made, and the pairing prompt becomes problem.
        if (url == null) { problem = "먼저 안경과 짝지어 주세요"; return null }
        val r = Seal.call(url, peer.key(), path, null, 3000, 4000)
        // Cleared on success and replaced with Seal.why's text on failure, so problem reflects the
        // most recent call that had an address.
        problem = if (r.ok) "" else Seal.why(r)
        return if (r.ok) r.text else null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ID = 9
        private const val CHANNEL = "wrist"
        private const val ACT = "com.garritec.relay.WRIST_ACT"

        /**
         * Buttons the session advertises to controllers, so matching media button events are
         * routed to its callback.
         */
        private const val ACTIONS =
            PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                    PlaybackState.ACTION_PLAY_PAUSE or
                    PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS

        /** 이보다 짧은 간격의 두 번 누름은 hold 로 보낸다(밀리초). */
        const val DOUBLE_MS = 700L

        /**
         * Volatile with private setters: written by the service on the main and network threads
         * and read from outside; on is true from onCreate until onDestroy.
         */
        @Volatile var on = false; private set
        @Volatile var problem = ""; private set
        @Volatile var last = ""; private set       // 마지막으로 보낸 손짓
        @Volatile var lastAt = 0L; private set     // 손짓이 간 때
        @Volatile var shown = ""; private set      // 안경에 떠 있는 것

        private fun prefs(ctx: Context) =
            ctx.getSharedPreferences("glim-wrist", Context.MODE_PRIVATE)

        /**
         * Both switches default to off and are read only in onCreate, so a change takes effect
         * when the service next starts.
         */
        fun volume(ctx: Context): Boolean = prefs(ctx).getBoolean("vol", false)
        fun quiet(ctx: Context): Boolean = prefs(ctx).getBoolean("quiet", false)
        fun setVolume(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("vol", v).apply()
        fun setQuiet(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("quiet", v).apply()

        /** 화면 표시용 — 손짓을 글로 */
        fun say(word: String): String = when (word) {
            "ok" -> "⏯ 고르기"
            "next" -> "⏭ 다음"
            "prev" -> "⏮ 이전"
            "hold" -> "톡톡(메뉴)"
            "back" -> "뒤로"
            else -> word
        }

        /** "앞\t뒤" → (뒤, 앞); 탭 뒤가 비면 (앞, "Glim") */
        fun split(reply: String): Pair<String, String> {
            // Text before the first tab, or the whole string when there is none.
            val front = reply.substringBefore('\t').trim()
            val after = reply.substringAfter('\t', "").trim()
            val sub = after.ifEmpty { front.ifEmpty { "Glim 리모컨" } }
            // Example: "\tB" has an empty front, giving (B, Glim).
            return sub to if (after.isEmpty()) "Glim" else front.ifEmpty { "Glim" }
        }

        fun start(ctx: Context) {
            // A failed start is swallowed; on stays false because onCreate never ran.
            runCatching { ctx.startForegroundService(Intent(ctx, Wrist::class.java)) }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, Wrist::class.java)) }
        }
    }
}
