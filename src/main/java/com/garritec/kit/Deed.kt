/*
 * One deed line from the glasses: the kind's lower-case name, then name=value fields, each after a
 * tab. parse checks the kind and the fields that the kind cannot do without.
 */
package com.garritec.kit

import java.net.URI
import java.time.LocalDate
import java.time.LocalTime

object Deed {
    enum class Kind(vararg val needs: String) {
        EVENT("title", "start"), CONTACT, WIFI("ssid"), ALARM("time"), TIMER,
        MAP("place"), CALL("phone"), LINK("url"), COPY("text")
    }

    class One(val kind: Kind, private val fields: Map<String, String>) {
        operator fun get(name: String): String = fields[name] ?: ""
    }

    sealed interface Parsed {
        data class Ok(val deed: One) : Parsed
        data class No(val why: String) : Parsed
    }

    fun parse(line: String): Parsed {
        val parts = line.trim().split('\t')
        val kind = Kind.values().firstOrNull { it.name.lowercase() == parts[0].trim() }
            ?: return Parsed.No("무슨 일인지 모릅니다")
        val fields = parts.drop(1).filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        val d = One(kind, fields)
        // A contact needs a name or, failing that, an organization to show.
        if (kind == Kind.CONTACT && d["name"].isEmpty() && d["org"].isEmpty()) return Parsed.No("이름이 없습니다")
        val gap = kind.needs.firstOrNull { d[it].isEmpty() }
        return if (gap != null) Parsed.No("$gap 이(가) 없습니다") else Parsed.Ok(d)
    }

    /** A link's host, or the url itself when it has none. */
    fun host(url: String): String =
        try { URI(url).host } catch (e: Exception) { null }.takeUnless { it.isNullOrEmpty() } ?: url

    /** "YYYY-MM-DD" as (date, null), "YYYY-MM-DDTHH:MM" as (date, time); null when unreadable or blank. */
    fun moment(s: String): Pair<LocalDate, LocalTime?>? = try {
        val t = s.trim()
        if ('T' in t) LocalDate.parse(t.substringBefore('T')) to LocalTime.parse(t.substringAfter('T'))
        else LocalDate.parse(t) to null
    } catch (e: Exception) { null }
}
