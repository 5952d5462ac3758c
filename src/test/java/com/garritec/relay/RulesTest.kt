package com.garritec.relay

import com.garritec.kit.Clip
import com.garritec.kit.Deed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun peerTakesOnlyGlassesQr() {
        val p = Peer(RuntimeEnvironment.getApplication())
        assertTrue(p.take("http://10.0.0.5:8765/?k=abc"))
        assertEquals("http://10.0.0.5:8765", p.url()); assertEquals("abc", p.key())
        for (bad in listOf("http://10.0.0.5:8765/?k=", "http://10.0.0.5:8765/", "https://h:1/?k=x", "hello", "http://h/?k=x"))
            assertFalse(bad, p.take(bad))
        assertEquals("abc", p.key())
        p.clear(); assertNull(p.url())
    }

    @Test
    fun deedParseRulesAndRefusals() {
        val ok = Deed.parse("alarm\ttime=07:30\tlabel=일어나") as Deed.Parsed.Ok
        assertEquals(Deed.Kind.ALARM, ok.deed.kind); assertEquals("07:30", ok.deed["time"]); assertEquals("", ok.deed["x"])
        assertTrue(Deed.parse("contact\torg=가람") is Deed.Parsed.Ok)
        for (bad in listOf("", "dance\tx=1", "event\ttitle=회의", "contact\tphone=1", "link"))
            assertTrue(bad, Deed.parse(bad) is Deed.Parsed.No)
        assertEquals("a.example", Deed.host("https://a.example/p?q=1"))
        assertEquals("no-host", Deed.host("no-host"))
        assertEquals(LocalDate.of(2026, 3, 1) to null, Deed.moment("2026-03-01"))
        assertEquals(LocalDate.of(2026, 3, 1) to LocalTime.of(14, 5), Deed.moment("2026-03-01T14:05"))
        assertNull(Deed.moment("")); assertNull(Deed.moment("3월"))
    }

    @Test
    fun clipRmsAndWav() {
        assertEquals(300.0, Clip.rms(shortArrayOf(300, -300, 300, -300)), 1e-9)
        val w = ByteBuffer.wrap(Clip.wav(shortArrayOf(1, 2, 3, 4), 3, 16000)).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(50, w.capacity())
        assertEquals("RIFF", String(w.array(), 0, 4)); assertEquals(42, w.getInt(4))
        assertEquals("WAVE", String(w.array(), 8, 4)); assertEquals(16000, w.getInt(24))
        assertEquals(16, w.getShort(34).toInt()); assertEquals(6, w.getInt(40)); assertEquals(3, w.getShort(48).toInt())
    }
}
