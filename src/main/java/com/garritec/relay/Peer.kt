/*
 * The pairing with the glasses, kept in this app's SharedPreferences: the base address of the
 * glasses' HUD connector (http://HOST:PORT) and the pairing key from its QR code.
 */
package com.garritec.relay

import android.content.Context
import android.net.Uri

class Peer(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("glim.peer", Context.MODE_PRIVATE)

    /** Keeps only a glasses QR, http://HOST:PORT/?k=KEY with a non-empty KEY; other text keeps the old pairing. */
    fun take(text: String): Boolean {
        val u = try { Uri.parse(text.trim()) } catch (e: Exception) { return false }
        val key = try { u.getQueryParameter("k") } catch (e: Exception) { null }
        if (u.scheme != "http" || u.host.isNullOrEmpty() || u.port <= 0 || key.isNullOrEmpty()) return false
        prefs.edit().putString("url", "http://${u.host}:${u.port}").putString("key", key).apply()
        return true
    }

    fun url(): String? = prefs.getString("url", null)
    fun key(): String = prefs.getString("key", "") ?: ""
    fun clear() { prefs.edit().remove("url").remove("key").apply() }
}
