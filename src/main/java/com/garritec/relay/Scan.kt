/*
 * Opens the back camera through CameraX, decodes QR codes from each frame's luminance plane with a
 * ZXing reader, and hands the first accepted text to `found` on the main thread. `start` binds an
 * analysis use case whose frames run one at a time on a private single-thread executor, and each
 * frame goes through `look`. `stop` sets `stopped` first, so frames still in flight are closed
 * without decoding, then unbinds the camera and shuts the executor. An accepted code sets `stopped`
 * and calls `stop` on the main thread itself, so only one result is ever delivered per `start`;
 * rejected codes go to `bad`, throttled.
 */
package com.garritec.relay

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Scan(private val ctx: Context, private val owner: LifecycleOwner) {
    private var provider: ProcessCameraProvider? = null
    private val reader = QRCodeReader()
    private var pool: ExecutorService? = null

    private var stopped = false

    fun start(found: (String) -> Unit, bad: (String) -> Unit) {
        stopped = false
        // A single thread runs every analyzer call in turn, so the shared `reader` and `lastBad`
        // are never used by two frames at once. The reference is kept so that `stop` can shut the
        // executor down.
        val keep = Executors.newSingleThreadExecutor().also { pool = it }
        val future = ProcessCameraProvider.getInstance(ctx)
        future.addListener({
            // A `stop`, or a newer `start`, that came before the provider was ready means this
            // session is over, so nothing is bound.
            if (pool !== keep) return@addListener
            try {
                val cams = future.get().also { provider = it }
                // Frames that arrive while one is still decoding are dropped, so decoding never
                // builds a backlog.
                val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                analysis.setAnalyzer(keep) { look(it, found, bad) }
                // Clears any use cases still bound from an earlier `start` before binding again.
                cams.unbindAll()
                cams.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
            } catch (e: Exception) {
                bad("카메라를 열지 못했습니다")
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

    fun stop() {
        stopped = true
        try { provider?.unbindAll() } catch (e: Exception) {}
        provider = null
        pool?.shutdown()
        pool = null
    }

    private var lastBad = 0L

    private fun look(image: ImageProxy, found: (String) -> Unit, bad: (String) -> Unit) {
        // Every ImageProxy must be closed or CameraX stops sending frames, so this early return
        // closes it too.
        if (stopped) { image.close(); return }
        try {
            val y = image.planes[0]
            val buf: ByteBuffer = y.buffer
            val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
            // Row stride is passed as the data width because rows may be padded past
            // `image.width`. The crop covers the whole frame, unmirrored.
            val src = PlanarYUVLuminanceSource(bytes, y.rowStride, image.height, 0, 0, image.width, image.height, false)
            val bmp = BinaryBitmap(HybridBinarizer(src))
            // When a frame holds no QR code, `decode` throws. The empty catch below takes it, so
            // such frames are skipped without a message.
            val text = reader.decode(bmp, mapOf(DecodeHintType.TRY_HARDER to true)).text
            // http:// 주소에 ?k= 가 붙은 QR 만 받음
            if (text.startsWith("http://") && text.contains("?k=")) {
                // Marking `stopped` before reporting means later frames see it and never deliver
                // a second result. The camera must be unbound on the main thread, so `stop` runs
                // there.
                stopped = true
                ContextCompat.getMainExecutor(ctx).execute { stop(); found(text) }
            } else {
                val now = System.currentTimeMillis()
                // Since `lastBad` starts at 0, the first rejection is always reported. After that,
                // rejections at 0, 500 and 2100 ms report only at 0 and 2100.
                if (now - lastBad > 2000L) {
                    lastBad = now
                    ContextCompat.getMainExecutor(ctx).execute { bad("안경이 띄운 QR 이 아닙니다") }
                }
            }
        } catch (e: Exception) {
        } finally {
            // Clears the reader's per-decode state before the next frame.
            try { reader.reset() } catch (e: Exception) {}
            try { image.close() } catch (e: Exception) {}
        }
    }
}
