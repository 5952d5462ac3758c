package com.garritec.relay

import com.garritec.kit.Clip
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CutTest {
    private fun Cut.run(n: Int, rms: Double) = List(n) { feed(rms) }

    @Test
    fun cutSendsAfterAPauseDropsSilenceAndShortVoiceAndCutsLongSpeech() {
        val cut = Cut()
        assertEquals(List(34) { Cut.Say.KEEP }, cut.run(30, 3000.0) + cut.run(4, 0.0))
        assertEquals(Cut.Say.SEND, cut.feed(0.0))
        assertEquals(List(14) { Cut.Say.KEEP } + Cut.Say.DROP, cut.run(15, 0.0))
        assertEquals(Cut.Say.DROP, (cut.run(3, 3000.0) + cut.run(22, 0.0)).last())
        assertEquals(List(69) { Cut.Say.KEEP } + Cut.Say.SEND, cut.run(70, 3000.0))
        assertEquals(Cut.Say.KEEP, cut.feed(219.0))
    }

    @Test
    fun clipWrapsSamplesInAWavAndMeasuresLoudness() {
        val wav = Clip.wav(shortArrayOf(1, -2, 3), 2, 16000)
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(48, wav.size)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(40, b.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals(listOf(16, 1, 1, 16000, 32000, 2, 16), listOf(b.getInt(16), b.getShort(20).toInt(), b.getShort(22).toInt(),
            b.getInt(24), b.getInt(28), b.getShort(32).toInt(), b.getShort(34).toInt()))
        assertEquals("data", String(wav, 36, 4))
        assertEquals(4, b.getInt(40))
        assertArrayEquals(byteArrayOf(1, 0, -2, -1), wav.copyOfRange(44, 48))
        assertEquals(3000.0, Clip.rms(shortArrayOf(3000, -3000)), 0.0)
        assertEquals(0.0, Clip.rms(ShortArray(0)), 0.0)
    }
}
