/*
 * Stand-in for the live caption server whose session the glasses hand out on /live (speech
 * recognition and translation are served by no package here), written from Capture's calls and not
 * the real one. POST /live/chunk with "authorization: Bearer KEY" and a 16-bit mono WAV answers
 * {"to": "..."} computed from that WAV (its length and loudness) and prints it as the caption;
 * POST /live/stop ends the session, and from then on the key is refused with 401 like any other.
 */
package com.garritec.stubs

import com.garritec.hud.Seal
import com.garritec.kit.Clip
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class Captions(
    port: Int = 0,
    val key: String = Seal.nonce(),
    private val out: (String) -> Unit = ::println,
) {
    @Volatile var stopped = false
        private set
    val captions = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { handle(it) }
        executor = Executors.newCachedThreadPool()
        start()
    }
    val base: String get() = "http://127.0.0.1:${server.address.port}"
    /** The glasses' answer on /live: BASE, then KEY. */
    val session: String get() = "$base\n$key"

    fun stop() = server.stop(0)

    private fun handle(x: HttpExchange) {
        val wav = x.requestBody.use { it.readBytes() }
        val (code, text) = when {
            stopped || x.requestHeaders.getFirst("authorization") != "Bearer $key" -> 401 to "unknown key"
            x.requestURI.path == "/live/stop" -> { stopped = true; out("자막 끝"); 200 to "" }
            x.requestURI.path != "/live/chunk" -> 404 to "no such path"
            else -> caption(wav)?.let { captions.add(it); out("자막 $it"); 200 to "{\"to\": \"$it\"}" }
                ?: (400 to "not a 16-bit wav")
        }
        send(x, code, text)
    }

    /** "소리 L초 · 크기 R" from a 16-bit mono PCM WAV: its length in seconds and its loudness (RMS). */
    private fun caption(wav: ByteArray): String? {
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") return null
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        if (b.getShort(34).toInt() != 16) return null
        val samples = ShortArray((wav.size - 44) / 2) { b.getShort(44 + it * 2) }
        return "소리 %.1f초 · 크기 %d".format(samples.size.toDouble() / b.getInt(24), Clip.rms(samples).roundToInt())
    }
}
