/*
 * Runs a foreground location service that turns on location updates only while the peer asks for
 * position. A worker thread asks `/want` every 3 s; a positive answer opens a 20 s window in
 * `wantUntil`, and the on/off decision is posted to the main thread for `gps`. Each fix is sent to
 * `/loc` on the `net` executor, and the reply can extend the window. The companion exposes `on`,
 * `tracking` and `sent` for other classes to read, while only the service writes them.
 * `startForeground` must succeed before the worker starts.
 */
package com.garritec.relay

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.garritec.hud.Note
import com.garritec.hud.Seal
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class Where : Service() {
    companion object {
        private const val ASK_MS = 3000L   // /want 를 묻는 주기
        private const val KEEP_MS = 20000L // 요청 뒤 GPS 를 켜 두는 시간
        private const val CHANNEL = "where"
        private const val ID = 7

        @Volatile var on = false
            private set
        @Volatile var tracking = false
            private set
        @Volatile var sent = 0L
            private set

        fun start(ctx: Context) {
            // A service started this way must call `startForeground` soon after starting, which
            // `onCreate` does.
            try { ctx.startForegroundService(Intent(ctx, Where::class.java)) } catch (e: Exception) {}
        }
        fun stop(ctx: Context) {
            try { ctx.stopService(Intent(ctx, Where::class.java)) } catch (e: Exception) {}
        }
    }

    private val ui = Handler(Looper.getMainLooper())
    private val net = Executors.newSingleThreadExecutor()   // 위치 전송
    private val peer by lazy { Peer(this) }
    private var worker: Thread? = null
    private var lm: LocationManager? = null
    @Volatile private var alive = false
    /**
     * Deadline on the elapsedRealtime clock. It is written by both the worker and `net` threads,
     * hence volatile.
     */
    @Volatile private var wantUntil = 0L

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "안경에 자리 빌려주기", NotificationManager.IMPORTANCE_LOW)
        )
        val openApp = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, CHANNEL)
            .setContentTitle("안경에 자리 빌려주는 중")
            .setContentText("안경이 물을 때만 GPS 를 켭니다")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
        // If going foreground fails, the service stops itself before the worker starts, so `on`
        // stays false.
        try { startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) }
        catch (e: Exception) { stopSelf(); return }

        lm = getSystemService(LOCATION_SERVICE) as LocationManager

        on = true
        alive = true
        worker = thread(name = "glim-where") { loop() }
    }

    // 주기적으로 위치가 필요한지 묻고 GPS 를 켜거나 끔
    private fun loop() {
        while (alive) {
            try {
                val now = SystemClock.elapsedRealtime()
                val body = call("/want", null) ?: ""
                // A request at now=10000 sets the deadline to 30000, so updates stay on until a
                // cycle sees now ≥ 30000, about 20 s after the last request. A failed call yields
                // "", which asks for nothing.
                if (Note.wantsLoc(body)) wantUntil = now + KEEP_MS
                val want = now < wantUntil
                // `want` is computed here and applied on the main thread, unless the service has
                // been destroyed by then.
                ui.post { if (alive) gps(want) }   // LocationManager 는 메인 루퍼
                Thread.sleep(ASK_MS)
            } catch (e: InterruptedException) {
                break
            } catch (e: Throwable) {
                try { Thread.sleep(ASK_MS) } catch (e2: InterruptedException) { break }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun gps(want: Boolean) {
        // Skipping when the state is unchanged avoids registering the listener again every 3 s.
        if (want == tracking) return
        val m = lm ?: return
        try {
            if (want) {
                val have = m.allProviders
                // Uses "fused" when present; otherwise it uses whichever of "gps" and "network"
                // exist. Updates come at most every 1000 ms, with no minimum distance.
                val using = if (have.contains("fused")) listOf("fused")
                            else listOf("gps", "network").filter { have.contains(it) }
                for (p in using) {
                    m.requestLocationUpdates(p, 1000L, 0f, listener, Looper.getMainLooper())
                }
                // If no provider was registered, `tracking` stays false, so the next cycle tries
                // again.
                tracking = using.isNotEmpty()
            } else {
                m.removeUpdates(listener)
                tracking = false
            }
        } catch (e: Exception) {
            // A failure, such as a SecurityException when location permission is denied, leaves
            // `tracking` false, so the next cycle retries.
            tracking = false
        }
    }

    /**
     * Fixes arrive on the main looper. Sending moves to the single `net` thread so network calls
     * stay off the main thread and go out in order.
     */
    private val listener = LocationListener { l -> net.execute { send(l) } }

    private fun send(l: Location) {
        // Age of the fix in milliseconds on the elapsedRealtime clock; a gap of 1 500 000 000 ns
        // gives 1500.
        val ageMs = (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000
        // Fixes without an accuracy value are sent as 50.0.
        val acc = if (l.hasAccuracy()) l.accuracy.toDouble() else 50.0
        val ask = call("/loc", Note.writeLoc(l.latitude, l.longitude, acc, ageMs)) ?: return
        sent = System.currentTimeMillis()
        // The reply to a fix can also ask for more, which extends the window from now.
        if (Note.wantsLoc(ask)) wantUntil = SystemClock.elapsedRealtime() + KEEP_MS
    }

    private fun call(path: String, body: String?): String? {
        val url = peer.url() ?: return null
        // 3000 ms connect and 5000 ms read timeouts. Both a missing URL and a failed call give
        // null.
        val r = Seal.call(url, peer.key(), path, body, 3000, 5000)
        return if (r.ok) r.text else null
    }

    override fun onBind(i: Intent?): IBinder? = null
    /**
     * START_STICKY asks the system to recreate the service if it is killed.
     */
    override fun onStartCommand(i: Intent?, f: Int, id: Int): Int = START_STICKY

    override fun onDestroy() {
        alive = false
        worker?.interrupt()
        worker = null
        try { lm?.removeUpdates(listener) } catch (e: Exception) {}
        // Sends still queued are discarded rather than run.
        net.shutdownNow()
        on = false
        tracking = false
        super.onDestroy()
    }
}
