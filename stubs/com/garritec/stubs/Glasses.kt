/*
 * Stand-in for the glasses' HUD connector: a device's server, written from this project's callers
 * (Send, Listen, Where, Wrist, Hear) and not the real one. A small HTTP server on 127.0.0.1 that
 * checks every request with the project's own Seal.Guard and Seal.Door, opens sealed bodies and
 * seals its replies. Lines typed on standard input queue commands:
 * `drop KEY`, `reply KEY TEXT`, `open KEY`, `act ID LINE`, `loc`.
 * Start it with `mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java
 * -Dexec.mainClass=com.garritec.stubs.GlassesKt -Dexec.classpathScope=test [-Dexec.args=PORT]`.
 */
package com.garritec.stubs

import com.garritec.hud.Note
import com.garritec.hud.Seal
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class Glasses(
    port: Int = 0,
    val key: String = Seal.nonce(),
    private val out: (String) -> Unit = ::println,
) {
    private val keys = Seal.Keys(key)
    private val guard = Seal.Guard(keys)
    val door = Seal.Door()
    private val queue = LinkedBlockingQueue<Note.Do>()
    val items = CopyOnWriteArrayList<Note.Item>()
    val dones = CopyOnWriteArrayList<String>()
    val locs = CopyOnWriteArrayList<String>()
    val keysPressed = CopyOnWriteArrayList<String>()
    @Volatile private var wantUntil = 0L

    /** GET /live: the lines Hear reads ("BASE\nKEY"), or null for 404 when no captions server. */
    @Volatile var live: (() -> String?) = { null }

    private val menu = listOf("시계", "알림", "지도", "자막")
    private var at = 0
    private var inMenu = false

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { x -> try { handle(x) } catch (e: Exception) { answer(x, 500, e.toString(), false) } }
        executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        start()
    }

    val port: Int get() = server.address.port
    val address: String get() = "http://127.0.0.1:$port/?k=$key"

    fun stop() = server.stop(0)

    fun want(ms: Long = 20_000) { wantUntil = System.currentTimeMillis() + ms }
    private fun wanted() = System.currentTimeMillis() < wantUntil

    fun queue(d: Note.Do) = queue.add(d)

    /** One typed line: drop KEY, reply KEY TEXT, open KEY, act ID LINE, loc. */
    fun command(line: String): Boolean {
        val t = line.trim()
        if (t == "loc") { want(); out("위치를 20초 동안 청합니다"); return true }
        val p = t.split(' ', limit = 3)
        val d = when (p[0]) {
            "drop" -> p.getOrNull(1)?.let { Note.Do.Drop(it) }
            "open" -> p.getOrNull(1)?.let { Note.Do.Open(it) }
            "reply" -> if (p.size == 3) Note.Do.Reply(p[1], p[2]) else null
            "act" -> if (p.size == 3) Note.Do.Act(p[1], p[2]) else null
            else -> null
        } ?: run { out("모르는 명령: $t"); return false }
        queue.add(d)
        return true
    }

    private fun handle(x: HttpExchange) {
        val who = x.remoteAddress.address.hostAddress
        val now = System.currentTimeMillis()
        if (door.closed(who, now)) return answer(x, 429, "too many bad keys", false)
        val target = x.requestURI.rawPath + (x.requestURI.rawQuery?.let { "?$it" } ?: "")
        val raw = x.requestBody.bufferedReader().use { it.readText() }
        val h = x.requestHeaders
        val verdict = guard.check(
            x.requestMethod, target, h.getFirst(Seal.H_TS)?.toLongOrNull() ?: 0,
            h.getFirst(Seal.H_NONCE) ?: "", raw, h.getFirst(Seal.H_SIG) ?: "", now,
        )
        when (verdict) {
            Seal.Verdict.BAD -> { door.fail(who, now); return answer(x, 401, "bad signature", false) }
            Seal.Verdict.STALE -> return answer(x, 401, "시각이 어긋났습니다", false)
            Seal.Verdict.REPLAY -> return answer(x, 401, "replayed", false)
            Seal.Verdict.OK -> door.pass(who)
        }
        val body = if (h.getFirst(Seal.H_SEAL) == "1") Seal.open(keys, raw)
            ?: return answer(x, 400, "cannot open", false) else raw
        val q = (x.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        when (x.requestURI.path) {
            "/n" -> Note.read(body).forEach { items.add(it); out("item ${it.app} · ${it.title} · ${it.body}") }
                .let { answer(x, 200, "") }
            "/pull" -> {
                val first = queue.poll(q["wait"]?.toLongOrNull() ?: 0, TimeUnit.SECONDS)
                val all = listOfNotNull(first) + generateSequence { queue.poll() }
                answer(x, 200, all.joinToString("\n", transform = Note::writeDo))
            }
            "/done" -> {
                val d = "${q["id"]} ${q["ok"]} ${body.trim()}"
                dones.add(d); out("done $d"); answer(x, 200, "")
            }
            "/want" -> answer(x, 200, if (wanted()) Note.WANT_LOC else "")
            "/loc" -> {
                val l = Note.readLoc(body, now)
                if (l != null) { locs.add(l); out("loc $l") }
                answer(x, 200, if (wanted()) Note.WANT_LOC else "")
            }
            "/shown" -> answer(x, 200, shown())
            "/key" -> answer(x, 200, press(q["do"] ?: ""))
            "/live" -> live()?.let { answer(x, 200, it) } ?: answer(x, 404, "no captions", false)
            else -> answer(x, 404, "not found", false)
        }
    }

    @Synchronized private fun shown() = if (inMenu) "메뉴\t${menu[at]}" else menu[at]

    @Synchronized private fun press(word: String): String {
        keysPressed.add(word)
        when (word) {
            "hold" -> inMenu = true
            "back" -> inMenu = false
            "next" -> at = (at + 1) % menu.size
            "prev" -> at = (at + menu.size - 1) % menu.size
            "ok" -> if (inMenu) { inMenu = false; out("고름 ${menu[at]}") }
        }
        return shown()
    }

    private fun answer(x: HttpExchange, code: Int, text: String, seal: Boolean = true) {
        val wire = if (seal && code in 200..299 && text.isNotEmpty()) {
            x.responseHeaders.add(Seal.H_SEAL, "1"); Seal.seal(keys, text)
        } else text
        send(x, code, wire)
    }
}

/** Writes [text] as the answer with [code] and closes the exchange; an empty text sends no body. */
internal fun send(x: HttpExchange, code: Int, text: String) {
    val b = text.toByteArray()
    x.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
    if (b.isNotEmpty()) x.responseBody.use { it.write(b) }
    x.close()
}

fun main(args: Array<String>) {
    val g = Glasses(args.firstOrNull()?.toIntOrNull() ?: System.getProperty("glasses.port")?.toIntOrNull() ?: 0)
    val captions = Captions()
    g.live = { captions.session }
    println(g.address)
    generateSequence(::readLine).forEach { if (it.isNotBlank()) g.command(it) }
}
