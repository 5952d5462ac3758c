package com.garritec.relay

import android.widget.TextView
import com.garritec.stubs.Start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @Test
    fun settingsScreenPaintsState() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = Start.texts(a.window.decorView)
        assertEquals("알림 읽기를 켜야 합니다", a.findViewById<TextView>(R.id.state).text.toString())
        assertEquals("아직 짝짓지 않았습니다", a.findViewById<TextView>(R.id.where).text.toString())
        assertTrue(shown.contains("손목 리모컨 켜기"))
        assertTrue(shown.contains("휴대폰 소리 → 안경 자막"))
        assertEquals("이음", a.supportActionBar!!.title)
    }
}
