/*
 * Carries notes to a peer's HTTP endpoint and carries commands back, using two background threads
 * started by `start`. `push` queues items; the poster thread takes one, waits briefly to gather
 * more, and posts the batch to `/n`. The puller thread long-polls `/pull`. Both threads hand any
 * returned command lists to the `run` callback on their own thread. Every request goes through
 * `call`, which updates the shared `seen` and `lastError` fields that other threads may read.
 * `stop` ends both loops by interrupting them.
 */
package com.garritec.relay

import android.content.Context
import android.os.SystemClock
import com.garritec.hud.Note
import com.garritec.hud.Seal
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class Send(private val ctx: Context) {
    companion object {
        /**
         * Server-side wait for a pull, in seconds; the 35000 ms read timeout below leaves 10 s
         * over it.
         */
        const val WAIT_S = 25
        /**
         * After the first item arrives, the poster waits this long so that items pushed soon after
         * go out in the same request.
         */
        const val GATHER_MS = 400L
        const val IDLE_MS = 4000L
    }

    private val store by lazy { Peer(ctx) }
    // 보낼 항목 큐. 쌓인 것을 모아 한 번에 전송
    private val box = LinkedBlockingQueue<Note.Item>()
    @Volatile private var alive = false
    private var poster: Thread? = null
    private var puller: Thread? = null

    @Volatile var seen: Long = 0
        private set
    @Volatile var lastError: String = ""
        private set

    // 큐가 64개를 넘으면 오래된 것부터 버림
    fun push(n: Note.Item) {
        // If 65 items are queued, one is dropped before adding, so each push leaves at most 65.
        while (box.size > 64) box.poll()
        box.add(n)
    }

    fun start(run: (List<Note.Do>) -> Unit) {
        // A second `start` while the threads are running is ignored.
        if (alive) return
        alive = true
        poster = thread(name = "glim-relay-post") {
            while (alive) {
                try {
                    // The 30 s timeout makes an idle loop wake up and recheck `alive`.
                    val first = box.poll(30, TimeUnit.SECONDS) ?: continue
                    val items = ArrayList<Note.Item>(1)
                    items.add(first)
                    Thread.sleep(GATHER_MS)
                    box.drainTo(items)
                    // If no peer URL is stored, the batch already taken from the queue is not
                    // sent.
                    val url = store.url() ?: continue
                    val out = call(url, "/n", Note.writeAll(items), 8000) ?: continue
                    // The reply to a post can itself carry commands.
                    if (out.isNotEmpty()) run(out)
                } catch (e: InterruptedException) {
                    break
                } catch (e: Throwable) {
                    try { Thread.sleep(IDLE_MS) } catch (e2: InterruptedException) { break }
                }
            }
        }
        puller = thread(name = "glim-relay-pull") {
            while (alive) {
                try {
                    val t0 = SystemClock.elapsedRealtime()
                    val url = store.url()
                    var dos: List<Note.Do>? = null
                    if (url != null) dos = call(url, "/pull?wait=$WAIT_S", null, 35000)
                    if (dos != null && dos.isNotEmpty()) run(dos)
                    // 실패했거나 빈 응답이 너무 빨리 오면 쉬었다가 다시 요청
                    if (dos == null || (dos.isEmpty() && SystemClock.elapsedRealtime() - t0 < 1500L)) {
                        Thread.sleep(IDLE_MS)
                    }
                } catch (e: InterruptedException) {
                    break
                } catch (e: Throwable) {
                    try { Thread.sleep(IDLE_MS) } catch (e2: InterruptedException) { break }
                }
            }
        }
    }

    fun stop() {
        // Interrupting breaks the threads out of `poll` or `sleep`, and both loops exit through
        // their InterruptedException branch.
        alive = false
        poster?.interrupt()
        puller?.interrupt()
        poster = null
        puller = null
    }

    fun done(id: String, ok: Boolean, msg: String) {
        val url = store.url() ?: return
        thread(name = "glim-relay-done") {
            val path = "/done?id=$id&ok=${if (ok) 1 else 0}"
            // An empty message is replaced by a single space so the body is never empty. The
            // result is ignored.
            call(url, path, msg.ifEmpty { " " }, 8000)
        }
    }

    private fun call(base: String, path: String, body: String?, readMs: Int): List<Note.Do>? {
        // 4000 ms connect timeout, and the caller picks the read timeout.
        val r = Seal.call(base, store.key(), path, body, 4000, readMs)
        // Callers treat null as failure. Success stamps `seen` and clears the last error.
        if (!r.ok) { lastError = Seal.why(r); return null }
        seen = System.currentTimeMillis()
        lastError = ""
        return Note.readDos(r.text ?: "")
    }
}
