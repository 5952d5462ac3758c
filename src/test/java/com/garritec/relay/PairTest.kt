package com.garritec.relay

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.garritec.stubs.Glasses
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor

/** The phone's back camera: binding succeeds, unbinding only on the main thread, as CameraX asks; the analyzer is kept so that a test can hand it frames. */
@Implements(ProcessCameraProvider::class)
class BackCamera {
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        bound = true
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Camera::class.java)) { _, _, _ -> null } as Camera
    }

    @Implementation
    fun unbindAll() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
        bound = false
    }

    companion object { var bound = false }
}

@Implements(ImageAnalysis::class)
class Frames {
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) { to = executor to analyzer }

    companion object {
        var to: Pair<Executor, ImageAnalysis.Analyzer>? = null

        /** Shows [text] as a QR code to the camera: one 200×200 luminance frame, as CameraX hands it on. */
        fun show(text: String) {
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
            val y = ByteArray(200 * 200) { if (m[it % 200, it / 200]) 0 else -1 }
            val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, f, _ ->
                when (f.name) { "getBuffer" -> ByteBuffer.wrap(y); "getRowStride" -> 200; else -> 1 }
            }
            val frame = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, f, _ ->
                when (f.name) { "getPlanes" -> arrayOf(plane as ImageProxy.PlaneProxy); "getWidth", "getHeight" -> 200; else -> null }
            } as ImageProxy
            val (executor, analyzer) = to!!
            executor.execute { analyzer.analyze(frame) }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BackCamera::class, Frames::class], instrumentedPackages = ["androidx.camera.core", "androidx.camera.lifecycle"])
class PairTest {
    private val app = RuntimeEnvironment.getApplication()
    private val g = Glasses(out = {})

    @After
    fun stop() = g.stop()

    private fun state(m: MainActivity) = m.findViewById<TextView>(R.id.state).text.toString()

    private fun scan(): MainActivity {
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Frames.to = null
        m.findViewById<Button>(R.id.pair).performClick()
        val asked = shadowOf(m).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        m.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        until { Frames.to != null }
        return m
    }

    @Test
    fun aQrFramePairsAndTheNextNotificationReachesTheGlasses() {
        val m = scan()
        assertEquals("안경 화면의 QR 을 비추세요", state(m))
        Frames.show(g.address)
        until { state(m) == "짝지었습니다" }
        assertFalse("the camera is let go", BackCamera.bound)
        assertEquals("http://127.0.0.1:${g.port}", m.findViewById<TextView>(R.id.where).text.toString())
        assertEquals(View.VISIBLE, m.findViewById<Button>(R.id.forget).visibility)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, Listen::class.java)))
        val listen = Robolectric.buildService(Listen::class.java).create().get()
        listen.onListenerConnected()
        try {
            val key = post(listen)
            until { g.items.any { it.key == key } }
        } finally { listen.onListenerDisconnected() }
    }

    @Test
    fun aForeignQrIsRejectedAndKeepsTheOldPairing() {
        assertTrue(Peer(app).take(g.address))
        val m = scan()
        Frames.show("https://example.com/?k=1")
        until { state(m) == "안경이 띄운 QR 이 아닙니다" }
        assertEquals(g.address.substringBefore("/?"), Peer(app).url())
        m.findViewById<Button>(R.id.forget).performClick()
        assertEquals("아직 짝짓지 않았습니다", m.findViewById<TextView>(R.id.where).text.toString())
        m.findViewById<Button>(R.id.access).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(m).nextStartedActivity.action)
    }

    @Test
    fun takeKeepsOnlyAGlassesAddress() {
        val peer = Peer(app)
        assertTrue(peer.take(" http://127.0.0.1:8765/?k=abc \n"))
        assertEquals("http://127.0.0.1:8765", peer.url())
        assertEquals("abc", peer.key())
        for (foreign in listOf("https://127.0.0.1:8765/?k=abc", "http://127.0.0.1/?k=abc", "http://127.0.0.1:8765/", "http://127.0.0.1:8765/?k=", "안녕"))
            assertTrue(foreign, !peer.take(foreign))
        assertEquals("abc", peer.key())
        peer.clear()
        assertEquals(null, peer.url())
    }
}
