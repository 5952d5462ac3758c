/*
 * Runs a foreground service that records other apps' playback audio through a media projection,
 * splits it into utterances and posts each one as a WAV to a server. Progress and the latest
 * translated text are kept in companion fields. onStartCommand goes foreground, obtains the
 * projection and calls start, which spawns a reader thread. That thread feeds 100 ms loudness
 * values to Cut and hands finished utterances to send, whose HTTP work runs on a single-thread
 * executor. finish is the common exit: it clears the flags the reader loop checks, stops the
 * projection, optionally tells the server, and stops the service.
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
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.garritec.kit.Clip
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Foreground service that captures the phone's playback audio, cuts it into
 * utterances and uploads each one for translation. Progress is kept in the companion.
 */
class Capture : Service() {

    override fun onBind(intent: Intent?): IBinder? = null
    private val ui = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so uploads and the final stop request run one at a time in the order they
     * were queued, and the reader thread never waits on the network.
     */
    private val net = Executors.newSingleThreadExecutor()
    private var projection: MediaProjection? = null
    private var thread: Thread? = null
    /**
     * Loop flag for the reader thread; it is written on the main thread by finish and onDestroy,
     * hence volatile so the reader sees the change.
     */
    @Volatile private var on = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop button sends this action; the service ends and the server is
        // told the session is over.
        if (intent?.action == ACTION_STOP) { finish("껐습니다", true); return START_NOT_STICKY }

        val code = intent?.getIntExtra(EXTRA_CODE, 0) ?: 0
        val data = @Suppress("DEPRECATION") intent?.getParcelableExtra<Intent>(EXTRA_DATA)

        // The service goes foreground with the media-projection type before getMediaProjection is
        // called, as the platform requires for a projection to be granted.
        foreground("휴대폰 소리를 안경 자막으로 옮기는 중")
        if (data == null) { finish("허락을 받지 못했습니다", false); return START_NOT_STICKY }

        val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // An exception is treated like a null projection, so both end the service without
        // contacting the server.
        val p = try { mgr.getMediaProjection(code, data) } catch (e: Exception) { null }
        if (p == null) { finish("허락을 받지 못했습니다", false); return START_NOT_STICKY }
        projection = p
        p.registerCallback(object : MediaProjection.Callback() {
            // Fires when the user or the system ends the projection; the server is told, so the
            // session closes there too. When finish or onDestroy stopped it, projection no longer
            // holds p and the session has already ended.
            override fun onStop() { ui.post { if (projection === p) finish("휴대폰에서 공유를 멈췄습니다", true) } }
        }, ui)
        start(p)
        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    private fun foreground(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val chan = NotificationChannel(CHANNEL, "소리 번역", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(chan)
        // Distinct request codes 1 and 2 keep the two PendingIntents from replacing each other.
        val stop = PendingIntent.getService(this, 1,
            Intent(this, Capture::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val open = PendingIntent.getActivity(this, 2, Intent(this, Hear::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("소리 번역").setContentText(text)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "끄기", stop).build())
            .setOngoing(true).build()
        startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    }

    @Suppress("MissingPermission")
    private fun start(p: MediaProjection) {
        // Only playback tagged with media, game or unknown usage is captured; other usages are
        // left out.
        val cfg = AudioPlaybackCaptureConfiguration.Builder(p)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()

        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()
        val minBuf = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)

        val rec = try {
            AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(maxOf(minBuf, RATE))
                .setAudioPlaybackCaptureConfig(cfg)
                .build()
        } catch (e: Exception) { null }

        // A builder exception and an uninitialized record both mean capture cannot start, so the
        // service ends without telling the server.
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            finish("소리를 열지 못했습니다 (마이크 권한을 확인해 주세요)", false)
            return
        }

        // Resets the shared counters and text so whatever reads the companion starts fresh for
        // this session.
        on = true; running = true; sent = 0; last = ""; state = "● 듣는 중 · 이제 휴대폰에서 영상을 틀어 보세요"

        val t = Thread({
            // 1600 samples per read, the 100 ms step that Cut assumes by its stepMs default.
            val tab = ShortArray(RATE / 10)            // 100ms reads
            // 128000 samples, room for 80 chunks; Cut decides by 7000 ms at most, which is 70
            // chunks, so with defaults the copy below always fits.
            val buf = ShortArray(RATE * 8)             // max ~8s utterance
            var n = 0
            val cut = Cut()
            try {
                rec.startRecording()
                while (on) {
                    var k = 0
                    // Keeps reading until a full chunk is filled, since read can return fewer
                    // samples than asked for.
                    while (on && k < tab.size) {
                        val got = rec.read(tab, k, tab.size - k)
                        // An error code while the session is on ends it through the catch below.
                        // Otherwise an error code or zero ends the fill early; the check below
                        // discards the partial chunk and the outer loop tries again.
                        if (got < 0 && on) throw IllegalStateException("AudioRecord.read $got")
                        if (got <= 0) break
                        k += got
                    }
                    if (!on || k < tab.size) continue
                    // If the buffer were full, the chunk's audio would be skipped, but its
                    // loudness would still be fed to Cut.
                    if (n + tab.size <= buf.size) { System.arraycopy(tab, 0, buf, n, tab.size); n += tab.size }

                    // SEND encodes the first n samples as WAV and queues the upload, and DROP
                    // discards the held audio; either way the buffer restarts at zero.
                    when (cut.feed(Clip.rms(tab))) {
                        Cut.Say.SEND -> {
                            // the upload runs on the net executor, so reading keeps up
                            send(Clip.wav(buf, n, RATE))
                            n = 0
                        }
                        Cut.Say.DROP -> n = 0
                        Cut.Say.KEEP -> {}
                    }
                }
            } catch (e: Exception) {
                // Any read failure ends the session from the main thread and tells the server to
                // stop.
                ui.post { finish("소리를 듣다가 멈췄습니다", true) }
            } finally {
                try { rec.stop() } catch (e: Exception) {}
                try { rec.release() } catch (e: Exception) {}
            }
        }, "glim-live")
        // A daemon thread does not keep the process alive on its own.
        t.isDaemon = true
        t.start()
        thread = t
    }

    private fun send(wav: ByteArray) {
        // Settings are read for each utterance, so changes to base, key or lang apply to the next
        // upload.
        val p = prefs(this)
        val base = p.getString("base", "") ?: ""
        val key = p.getString("key", "") ?: ""
        val lang = p.getString("lang", "") ?: ""
        if (base.isEmpty() || key.isEmpty()) {
            // Without a server address or a key nothing can be sent, so the session ends; finish
            // is posted because send runs on the reader thread.
            ui.post { finish("이음 휴대폰 화면에서 다시 켜 주세요", false) }; return
        }

        net.execute {
            try {
            // The body is the raw WAV; x-lang is sent only when a source language is set, and the
            // target is fixed to Korean.
            val conn = URL("$base/live/chunk").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.connectTimeout = 8000; conn.readTimeout = 25000
            conn.setRequestProperty("authorization", "Bearer $key")
            conn.setRequestProperty("content-type", "audio/wav")
            if (lang.isNotEmpty()) conn.setRequestProperty("x-lang", lang)
            conn.setRequestProperty("x-to", "ko")

            conn.outputStream.use { it.write(wav) }
            val code = conn.responseCode

            // For non-2xx codes the body is read from the error stream; any read failure yields an
            // empty string, which later just means no new text.
            val body = try {
                (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
            } catch (e: Exception) { "" }
            conn.disconnect()

            // A 401 ends the session without a stop request.
            if (code == 401) { ui.post { finish("열쇠가 끝났습니다. 이음 휴대폰 화면에서 다시 켜 주세요", false) }; return@execute }
            // Other server errors are shown in state, but capture continues and the next utterance
            // is still sent.
            if (code !in 200..299) { state = "서버가 받지 못했습니다 ($code) · 계속 듣는 중"; return@execute }

            sent++
            val to = Regex("\"to\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(body)?.groupValues?.get(1) ?: ""
            // Only the newline and quote escapes are undone, and a backslash-n becomes a space.
            if (to.isNotEmpty()) last = to.replace("\\n", " ").replace("\\\"", "\"")
            state = "듣는 중 · ${sent}토막 보냄"
            } catch (e: Exception) { state = "서버에 닿지 못했습니다 · 계속 듣는 중" }
        }
    }

    /**
     * Ends the session on the main thread: clearing on stops the reader loop, whose finally block
     * then releases the recorder, and a later call finds projection already null.
     */
    private fun finish(why: String, tellServer: Boolean) {
        on = false; running = false; state = why
        try { projection?.stop() } catch (e: Exception) {}
        projection = null
        if (tellServer) {
            val p = prefs(this)
            val base = p.getString("base", "") ?: ""; val key = p.getString("key", "") ?: ""
            // The stop request is queued behind any pending uploads on the same executor, so it is
            // sent after them.
            if (base.isNotEmpty() && key.isNotEmpty()) net.execute {
                try {
                    val c = URL("$base/live/stop").openConnection() as HttpURLConnection
                    c.requestMethod = "POST"; c.connectTimeout = 5000; c.readTimeout = 5000
                    c.setRequestProperty("authorization", "Bearer $key")
                    c.responseCode; c.disconnect()
                } catch (e: Exception) {}
            }
        }
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Exception) {}
        stopSelf()
    }

    override fun onDestroy() {
        on = false; running = false
        try { projection?.stop() } catch (e: Exception) {}
        projection = null
        // shutdown lets already queued uploads and a queued stop request finish, but it accepts no
        // new tasks.
        net.shutdown()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "glim-live"
        const val ID = 4207
        const val ACTION_STOP = "com.garritec.relay.LIVE_STOP"
        const val EXTRA_CODE = "code"
        const val EXTRA_DATA = "data"
        /**
         * Sample rate in Hz; it also sets the record buffer size in bytes and the sizes of the
         * read and utterance arrays.
         */
        const val RATE = 16000

        /**
         * Shared status read outside the service and written from the main, reader and network
         * threads, hence volatile; only the network thread increments sent.
         */
        @Volatile var running = false
        @Volatile var sent = 0
        @Volatile var state = "꺼짐"
        @Volatile var last = ""

        /**
         * Holds base, key and lang, which send and finish read.
         */
        fun prefs(ctx: Context) = ctx.getSharedPreferences("glim.live", Context.MODE_PRIVATE)
    }
}
