package com.garritec.relay

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.Button
import android.widget.TextView
import com.garritec.stubs.Glasses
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Lending location through the app's own Where service against the in-process glasses stand-in. */
@RunWith(RobolectricTestRunner::class)
class WhereTest {
    private val app = RuntimeEnvironment.getApplication()
    private val g = Glasses(out = {})
    private var service: ServiceController<Where>? = null
    private val lm = shadowOf(app.getSystemService(LocationManager::class.java))

    @After
    fun stop() {
        service?.destroy()
        g.stop()
    }

    private fun start() {
        assertTrue(Peer(app).take(g.address))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        service = Robolectric.buildService(Where::class.java).create()
    }

    private fun provider() = listOf("fused", "gps", "network").first { lm.getLocationRequests(it).isNotEmpty() }

    private fun fix(lat: Double, lon: Double) {
        val l = Location(provider())
        l.latitude = lat
        l.longitude = lon
        l.accuracy = 8f
        l.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        lm.simulateLocation(l)
    }

    @Test
    fun fixesReachTheGlassesWhileTheyWantThem() {
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        m.findViewById<Button>(R.id.loc).performClick()
        assertEquals(Where::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        start()
        g.want()
        until { Where.tracking }
        fix(37.5665, 126.978)
        until { g.locs.size == 1 }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        fix(35.1796, 129.0756)
        until { g.locs.size == 2 }
        assertTrue(g.locs[0], g.locs[0].startsWith("37.566500 126.978000 8.0 "))
        assertTrue(g.locs[1], g.locs[1].startsWith("35.179600 129.075600 8.0 "))
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val shown = m.findViewById<TextView>(R.id.locState).text.toString()
        assertTrue(shown, shown.startsWith("안경에 보내는 중"))
        m.findViewById<Button>(R.id.loc).performClick()
        assertEquals(Where::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun updatesOnlyWithinTheWantedWindow() {
        start()
        Thread.sleep(3500)
        ShadowLooper.idleMainLooper()
        assertTrue(Where.on)
        assertFalse("no want, no updates", Where.tracking)
        g.want(3500)
        until { Where.tracking }
        Thread.sleep(3600)
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS)
        until { !Where.tracking }
        assertTrue(lm.getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun aLateAnswerAfterStopTurnsNothingOn() {
        g.want()
        start()
        Thread.sleep(1000)
        service!!.destroy()
        service = null
        ShadowLooper.idleMainLooper()
        assertFalse(Where.tracking)
        assertTrue(lm.getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun refusedPermissionIsExplained() {
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        m.findViewById<Button>(R.id.loc).performClick()
        val asked = shadowOf(m).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0])
        m.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, -1, -1))
        assertEquals("위치 권한이 없으면 안경에 자리를 빌려줄 수 없습니다", m.findViewById<TextView>(R.id.locState).text.toString())
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
