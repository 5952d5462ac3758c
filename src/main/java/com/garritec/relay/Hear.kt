/*
 * The screen behind "휴대폰 소리 → 안경 자막" and Capture's notification. Start asks the paired
 * glasses for a live caption session (BASE, KEY and an optional source language), keeps it in
 * Capture.prefs, asks for RECORD_AUDIO and the screen-capture consent, then starts Capture. Stop
 * sends Capture.ACTION_STOP. While in front it shows Capture.state, sent and last.
 */
package com.garritec.relay

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.garritec.hud.Seal
import kotlin.concurrent.thread

class Hear : AppCompatActivity() {
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var vState: TextView
    private lateinit var vLast: TextView
    private val tick = object : Runnable {
        override fun run() { paint(); ui.postDelayed(this, 1000) }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val pad = (16 * resources.displayMetrics.density).toInt()
        vState = TextView(this)
        vLast = TextView(this).apply { textSize = 20f }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(vState)
            addView(vLast)
            addView(Button(this@Hear).apply { text = "켜기"; setOnClickListener { begin() } })
            addView(Button(this@Hear).apply { text = "끄기"; setOnClickListener { end() } })
        })
        paint()
    }

    override fun onResume() { super.onResume(); ui.post(tick) }
    override fun onPause() { ui.removeCallbacks(tick); super.onPause() }

    private fun paint() {
        vState.text = "${Capture.state} · ${Capture.sent}토막"
        vLast.text = Capture.last
    }

    private fun begin() {
        val peer = Peer(this)
        val url = peer.url() ?: run { vState.text = "먼저 안경과 짝지어 주세요"; return }
        thread(name = "glim-hear") {
            val r = Seal.call(url, peer.key(), "/live", null)
            val lines = (r.text ?: "").lines().map { it.trim() }
            ui.post {
                if (!r.ok || lines.size < 2 || lines[0].isEmpty() || lines[1].isEmpty()) {
                    ui.removeCallbacks(tick)
                    vState.text = if (r.ok) Seal.why(Seal.Reply(r.code, null)) else Seal.why(r)
                    return@post
                }
                Capture.prefs(this).edit().putString("base", lines[0].trimEnd('/'))
                    .putString("key", lines[1]).putString("lang", lines.getOrElse(2) { "" }).apply()
                record()
            }
        }
    }

    private fun record() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), ASK_MIC)
            return
        }
        val mgr = getSystemService(MediaProjectionManager::class.java)
        @Suppress("DEPRECATION")
        startActivityForResult(mgr.createScreenCaptureIntent(), ASK_CAST)
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        if (req == ASK_MIC && res.firstOrNull() == PackageManager.PERMISSION_GRANTED) record()
        else if (req == ASK_MIC) vState.text = "마이크 권한이 없으면 소리를 들을 수 없습니다"
    }

    @Deprecated("startActivityForResult")
    override fun onActivityResult(req: Int, code: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(req, code, data)
        if (req != ASK_CAST) return
        if (code != RESULT_OK || data == null) { vState.text = "허락을 받지 못했습니다"; return }
        startForegroundService(Intent(this, Capture::class.java)
            .putExtra(Capture.EXTRA_CODE, code).putExtra(Capture.EXTRA_DATA, data))
    }

    private fun end() {
        startService(Intent(this, Capture::class.java).setAction(Capture.ACTION_STOP))
    }

    private companion object {
        const val ASK_MIC = 81
        const val ASK_CAST = 82
    }
}
