package com.garritec.hud

import java.io.ByteArrayOutputStream
import java.util.Locale

// Plaintext notification wire format: each item is a set of tagged lines,
// items are separated by a line holding a lone ".".

object Note {
    data class Item(
        val key: String,          // "" if unknown (not reply-targetable)
        val app: String,          // display name
        val label: String,        // profile/account name; "" = none
        val title: String,        // "" if none
        val body: String,
        val at: Long = 0,         // when it appeared; 0 = unknown
        val canReply: Boolean = false,
        val big: Boolean = false,
    )

    // Flattens line breaks and tabs to spaces so a value always stays on one line.
    internal fun one(s: String): String =
        s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim()

    fun write(n: Item): String = buildString {
        append("k ").append(one(n.key)).append("\na ")
        append(one(n.app)).append('\n')
        if (n.label.isNotBlank()) append("l ").append(one(n.label)).append('\n')
        if (n.title.isNotBlank()) append("t ").append(one(n.title)).append('\n')
        n.body.split('\n').forEach { if (it.isNotBlank()) append("b ").append(one(it)).append('\n') }
        if (n.at > 0) append("at ").append(n.at).append('\n')
        if (n.canReply) append("r 1\n")
        if (n.big) append("g 1\n")
        append(".\n")
    }

    fun writeAll(ns: List<Item>): String = ns.joinToString("", transform = ::write)

    // Actions on a notification sent over the write-back channel.
    sealed interface Do {
        data class Drop(val key: String) : Do
        data class Reply(val key: String, val text: String) : Do
        data class Open(val key: String) : Do
        // Invokes a notification action by id, with an escaped line of text.
        data class Act(val id: String, val line: String) : Do
    }

    fun writeDo(d: Do): String = when (d) {
        is Do.Drop -> "drop ${d.key}"
        is Do.Reply -> "reply ${d.key} ${esc(d.text)}"
        is Do.Open -> "open ${d.key}"
        is Do.Act -> "act ${d.id} ${esc(d.line)}"
    }

    fun readDo(line: String): Do? {
        val s = line.trim()
        val tag = s.substringBefore(' ')
        val rest = s.substringAfter(' ', "")
        return when (tag) {
            "drop" -> if (rest.isNotBlank()) Do.Drop(rest.trim()) else null
            "reply" -> {
                val key = rest.substringBefore(' ')
                val text = unesc(rest.substringAfter(' ', ""))
                if (key.isNotBlank() && text.isNotBlank()) Do.Reply(key, text) else null
            }
            "open" -> if (rest.isNotBlank()) Do.Open(rest.trim()) else null
            "act" -> {
                val id = rest.substringBefore(' ')
                val deed = unesc(rest.substringAfter(' ', ""))
                if (id.isNotBlank() && deed.isNotBlank()) Do.Act(id, deed) else null
            }
            else -> null
        }
    }

    fun readDos(text: String): List<Do> =
        text.split('\n').mapNotNull { readDo(it) }

    const val WANT_LOC = "loc"

    // True when any line of the text asks for a location fix.
    fun wantsLoc(text: String): Boolean = text.split('\n').any { it.trim() == WANT_LOC }

    fun writeLoc(lat: Double, lon: Double, acc: Double, ageMs: Long): String =
        "%.6f %.6f %.1f %d".format(Locale.US, lat, lon, acc, ageMs.coerceAtLeast(0))

    // Validates a location report (lat, lon, accuracy, age in ms) and turns its age
    // into a time relative to now; null when anything is malformed or out of range.
    fun readLoc(body: String, now: Long): String? {
        val p = body.trim().split(' ')
        if (p.size < 4) return null
        val lat = p[0].toDoubleOrNull() ?: return null
        val lon = p[1].toDoubleOrNull() ?: return null
        val acc = p[2].toDoubleOrNull() ?: return null
        val ageMs = p[3].toLongOrNull() ?: return null
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        if (lat == 0.0 && lon == 0.0) return null          // (0, 0) = no fix
        if (acc < 0 || ageMs !in 0..600_000) return null   // older than 10 min isn't "now"
        return "%.6f %.6f %.1f %d".format(Locale.US, lat, lon, acc, now - ageMs)
    }

    // Percent-escape so free text can't break the framing. Every UTF-8 byte other
    // than ASCII letters, digits, '-', '_' and '.' is written as %XX.
    internal fun esc(s: String): String = buildString {
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val u = b.toInt() and 0xFF
            if (u in 0x30..0x39 || u in 0x41..0x5A || u in 0x61..0x7A || u == 0x2D || u == 0x5F || u == 0x2E)
                append(u.toChar()) else append('%').append("0123456789ABCDEF"[u shr 4]).append(
                "0123456789ABCDEF"[u and 0xF])
        }
    }

    internal fun unesc(s: String): String {
        val out = ByteArrayOutputStream(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '%' && i + 2 < s.length) {
                val v = s.substring(i + 1, i + 3).toIntOrNull(16)
                if (v != null) { out.write(v); i += 3; continue }
            }
            out.write(c.code and 0xFF)
            i++
        }
        return out.toString("UTF-8")
    }

    // Decode text into items; items without a key or app are skipped.
    fun read(text: String): List<Item> {
        val out = ArrayList<Item>()
        var key = ""; var app = ""; var label = ""; var title = ""; var body = StringBuilder(); var at = 0L
        var canReply = false; var big = false
        fun flush() {
            if (key.isNotBlank() && app.isNotBlank())
                out.add(Item(key, app, label, title, body.toString().trim(), at, canReply, big))
            key = ""; app = ""; label = ""; title = ""; body = StringBuilder(); at = 0L; canReply = false; big = false
        }
        for (line in text.split('\n')) {
            val t = line.trim()
            if (t.isEmpty()) continue
            if (t == ".") { flush(); continue }
            val tag = t.substringBefore(' ')
            val rest = t.substringAfter(' ', "")
            when (tag) {
                "k" -> { flush(); key = rest }
                "a" -> app = rest
                "l" -> label = rest
                "t" -> title = rest
                "b" -> { if (body.isNotEmpty()) body.append('\n'); body.append(rest) }
                "at" -> at = rest.toLongOrNull() ?: 0L
                "r" -> canReply = rest == "1"
                "g" -> big = rest == "1"
            }
        }
        flush()
        return out
    }
}
