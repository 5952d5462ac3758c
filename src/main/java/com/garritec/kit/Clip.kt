/*
 * Sound helpers for the caption stream: loudness of a chunk of 16-bit samples and the WAV file
 * that carries an utterance to the caption server.
 */
package com.garritec.kit

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

object Clip {
    /** Root mean square of the 16-bit sample values; 0 for no samples. */
    fun rms(samples: ShortArray): Double {
        if (samples.isEmpty()) return 0.0
        var sum = 0.0
        for (s in samples) sum += s.toDouble() * s
        return sqrt(sum / samples.size)
    }

    /** A 16-bit mono PCM WAV file of the first n samples of buf. */
    fun wav(buf: ShortArray, n: Int, rate: Int): ByteArray {
        val data = n * 2
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        for (i in 0 until n) b.putShort(buf[i])
        return b.array()
    }
}
