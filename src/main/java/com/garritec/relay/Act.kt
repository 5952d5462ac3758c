/*
 * Carries out one decoded deed line on the phone: run parses it, dispatches on its kind, and each
 * handler writes to a system provider, hands an intent to another app, registers a Wi-Fi
 * suggestion or fills the clipboard. When permissions or a writable calendar are missing, event
 * and contact fall back to prefilled insert intents sent through open. Every handler reports
 * through note, which posts a high-importance notification whose tap opens or repeats the result.
 * The only shared state is the notification id counter.
 */
package com.garritec.relay

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Handler
import android.os.Looper
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.Settings
import com.garritec.kit.Deed
import com.garritec.kit.Deed.Kind
import com.garritec.kit.Deed.One
import com.garritec.kit.Deed.Parsed
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Turns a parsed [Deed] into something the phone does.
 *
 * Calendar events and contacts are written straight into their providers when the
 * permissions are granted; otherwise the matching app is opened with the fields filled in.
 * Activities are started directly when the app may draw over other apps, and a tappable
 * notification is posted either way.
 */
object Act {
    /**
     * Channel id shared by every notification; note creates the channel before each post, so the
     * first notification never lacks one.
     */
    private const val CHANNEL = "act"
    /**
     * Next notification id, also used as the PendingIntent request code, so each notification
     * keeps its own tap intent instead of FLAG_UPDATE_CURRENT overwriting an earlier one.
     */
    private var seq = 100

    /**
     * Only checks the runtime grant and never requests it; callers take their fallback path when
     * this is false.
     */
    fun has(ctx: Context, perm: String): Boolean =
        ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Read is needed as well as write because primary queries the calendar list before anything is
     * inserted.
     */
    fun calendarOk(ctx: Context) =
        has(ctx, Manifest.permission.WRITE_CALENDAR) && has(ctx, Manifest.permission.READ_CALENDAR)

    fun contactsOk(ctx: Context) = has(ctx, Manifest.permission.WRITE_CONTACTS)

    /** Draw-over-other-apps: the permission that lets the app start activities itself. */
    fun direct(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    /**
     * ok is also true when only a notification was posted for the user to finish; msg is the
     * user-facing text.
     */
    data class Result(val ok: Boolean, val msg: String)

    /** Executes one decoded deed line; failures while acting come back as a failed [Result]. */
    fun run(ctx: Context, line: String): Result = when (val p = Deed.parse(line)) {
        is Parsed.No -> Result(false, p.why)
        is Parsed.Ok -> try {
            val d = p.deed
            when (d.kind) {
                Kind.EVENT -> event(ctx, d)
                Kind.CONTACT -> contact(ctx, d)
                Kind.WIFI -> wifi(ctx, d)
                Kind.ALARM -> {
                    // Fewer than two colon-separated parts or a non-number throws here and ends in
                    // the generic failure below; "07:30" gives h=7 and m=30.
                    val (h, m) = d["time"].split(":").map { it.toInt() }
                    open(ctx,
                        Intent(AlarmClock.ACTION_SET_ALARM)
                            .putExtra(AlarmClock.EXTRA_HOUR, h)
                            .putExtra(AlarmClock.EXTRA_MINUTES, m)
                            .putExtra(AlarmClock.EXTRA_MESSAGE, d["label"])
                            .putExtra(AlarmClock.EXTRA_SKIP_UI, true),
                        "알람 ${d["time"]}", d["label"], "알람을 맞췄습니다")
                }
                // Seconds are clamped to 1..86400 and a missing or non-numeric value becomes 60,
                // so "0" becomes 1 and "90000" becomes 86400.
                Kind.TIMER -> open(ctx,
                    Intent(AlarmClock.ACTION_SET_TIMER)
                        .putExtra(AlarmClock.EXTRA_LENGTH, d["seconds"].toIntOrNull()?.coerceIn(1, 86_400) ?: 60)
                        .putExtra(AlarmClock.EXTRA_MESSAGE, d["label"])
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, true),
                    "타이머", d["label"], "타이머를 켰습니다")
                // geo:0,0 with a q query asks the map app to search the encoded place text instead
                // of showing a coordinate.
                Kind.MAP -> open(ctx,
                    Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(d["place"])}")),
                    "길 찾기", d["place"], "지도를 열었습니다")
                // ACTION_DIAL only fills in the dialer and does not place the call.
                Kind.CALL -> open(ctx,
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(d["phone"])}")),
                    "전화", d["phone"], "전화 앱을 열었습니다")
                // The notification shows only the host from Deed.host, while the intent keeps the
                // full URL.
                Kind.LINK -> open(ctx,
                    Intent(Intent.ACTION_VIEW, Uri.parse(d["url"])).addCategory(Intent.CATEGORY_BROWSABLE),
                    "링크", Deed.host(d["url"]), "링크를 열었습니다")
                Kind.COPY -> copy(ctx, d["text"])
            }
        } catch (e: SecurityException) {
            // This catch must come before the Exception catch, since SecurityException is a
            // subclass and would otherwise get the generic message.
            Result(false, "휴대폰에서 권한을 주지 않았습니다. 휴대폰의 HUD 커넥터를 열어 주세요")
        } catch (e: Exception) {
            Result(false, "휴대폰에서 하지 못했습니다")
        }
    }

    private fun event(ctx: Context, d: One): Result {
        // A start that Deed.moment cannot read ends the action with no notification; end is
        // optional.
        val (date, time) = Deed.moment(d["start"]) ?: return Result(false, "날짜를 읽지 못했습니다")
        val end = Deed.moment(d["end"])
        val zone = ZoneId.systemDefault()
        val allDay = time == null
        // All-day events are anchored at UTC midnight of the date, matching the UTC time zone
        // stored below; timed events use the device zone.
        val startMs = if (allDay) date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        else LocalDateTime.of(date, time).atZone(zone).toInstant().toEpochMilli()
        // All-day lasts exactly one day and ignores end. A timed event uses end only if end has a
        // time; otherwise it lasts one hour, so 14:00 with no end or a date-only end ends at
        // 15:00.
        val endMs = if (allDay) startMs + 86_400_000L
        else if (end?.second != null) LocalDateTime.of(end.first, end.second).atZone(zone).toInstant().toEpochMilli()
        else startMs + 3_600_000L

        // primary runs only with both permissions; null from either side sends the event to the
        // insert intent.
        val cal = if (calendarOk(ctx)) primary(ctx) else null
        if (cal == null) {
            // No access or no writable calendar: hand the fields to the user's calendar app.
            val i = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMs)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMs)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay)
                .putExtra(CalendarContract.Events.TITLE, d["title"])
                .putExtra(CalendarContract.Events.EVENT_LOCATION, d["place"])
            return open(ctx, i, "일정", d["title"], "달력의 새 일정을 열었습니다")
        }
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, cal)
            put(CalendarContract.Events.TITLE, d["title"])
            put(CalendarContract.Events.DTSTART, startMs)
            put(CalendarContract.Events.DTEND, endMs)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            // UTC for all-day events keeps the UTC-midnight start on the intended calendar date.
            put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else zone.id)
            if (d["place"].isNotEmpty()) put(CalendarContract.Events.EVENT_LOCATION, d["place"])
            put(CalendarContract.Events.DESCRIPTION, "안경에서 보고 넣음 (Glim)")
        }
        // A null uri from insert is reported as a failure without a notification.
        val uri = ctx.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
            ?: return Result(false, "달력에 넣지 못했습니다")
        // The notification opens the new event, and the T in the start text is shown as a space.
        note(ctx, "일정을 넣었습니다", "${d["title"]} · ${d["start"].replace('T', ' ')}",
            Intent(Intent.ACTION_VIEW, uri))
        return Result(true, "일정에 넣었습니다")
    }

    // Picks a writable calendar, preferring the primary one, then visible ones.
    private fun primary(ctx: Context): Long? {
        // This order sets the column indexes read below: 0 id, 1 primary, 2 access level, 3
        // visible.
        val proj = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.VISIBLE,
        )
        var best: Long? = null
        // Primary counts 2 and visible counts 1, so primary and visible scores 3, primary and
        // hidden 2, visible only 1 and neither 0; on ties the first row wins.
        var bestRank = -1
        ctx.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, proj, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Calendars below contributor access cannot take new events, so they are skipped.
                if (c.getInt(2) < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue
                val rank = c.getInt(1) * 2 + c.getInt(3)
                if (rank > bestRank) { best = c.getLong(0); bestRank = rank }
            }
        }
        // Null when the query returns no cursor or no calendar qualifies, which sends event to the
        // intent fallback.
        return best
    }

    private fun contact(ctx: Context, d: One): Result {
        // An empty name falls back to the organization, so a card with only a company still gets a
        // display name.
        val name = d["name"].ifEmpty { d["org"] }
        if (!contactsOk(ctx)) {
            val i = Intent(Intent.ACTION_INSERT)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, name)
                .putExtra(ContactsContract.Intents.Insert.PHONE, d["phone"])
                .putExtra(ContactsContract.Intents.Insert.EMAIL, d["email"])
                .putExtra(ContactsContract.Intents.Insert.COMPANY, d["org"])
                .putExtra(ContactsContract.Intents.Insert.JOB_TITLE, d["role"])
            return open(ctx, i, "연락처", name, "새 연락처를 열었습니다")
        }
        // The raw contact insert must stay first in this list, because every data row
        // back-references index 0 for its RAW_CONTACT_ID.
        val ops = ArrayList<ContentProviderOperation>()
        fun row(mime: String, vararg fields: Pair<String, Any>) {
            var b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mime)
            for ((k, v) in fields) b = b.withValue(k, v)
            ops.add(b.build())
        }
        // Null account type and name create a local contact that is not tied to any account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build())
        row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to name)
        if (d["phone"].isNotEmpty())
            row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to d["phone"], Phone.TYPE to Phone.TYPE_WORK)
        if (d["email"].isNotEmpty())
            row(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to d["email"], Email.TYPE to Email.TYPE_WORK)
        // One row holds both fields; if only one is present, the other is stored as an empty
        // string.
        if (d["org"].isNotEmpty() || d["role"].isNotEmpty())
            row(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY to d["org"], Organization.TITLE to d["role"])

        // Exceptions from applyBatch propagate to the catch blocks in run.
        val res = ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        // The first result belongs to the raw contact insert, so the notification opens that
        // contact; a null uri leaves it without a tap action.
        val contact = res.firstOrNull()?.uri?.let { Intent(Intent.ACTION_VIEW, it) }
        // Empty fields are dropped, so a name with no phone shows just the name with no separator.
        note(ctx, "연락처에 넣었습니다", listOf(name, d["phone"]).filter { it.isNotEmpty() }.joinToString(" · "), contact)
        return Result(true, "연락처에 넣었습니다")
    }

    private fun wifi(ctx: Context, d: One): Result {
        // The builder throws IllegalArgumentException for a malformed SSID or passphrase, and that
        // gets its own message; an empty pass leaves the suggestion without a passphrase.
        val suggestion = try {
            WifiNetworkSuggestion.Builder()
                .setSsid(d["ssid"])
                .apply { if (d["pass"].isNotEmpty()) setWpa2Passphrase(d["pass"]) }
                .build()
        } catch (e: IllegalArgumentException) {
            return Result(false, "와이파이 이름이나 비밀번호의 꼴이 맞지 않습니다")
        }
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Passing one network lets the status code describe that network alone.
        val status = wm.addNetworkSuggestions(listOf(suggestion))
        // A duplicate counts as success because the network is already suggested.
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS &&
            status != WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE)
            return Result(false, "휴대폰이 와이파이를 받지 않았습니다 ($status)")
        // The suggestion may still need the user's approval on the phone; the note says so.
        note(ctx, "와이파이를 기억했습니다", "${d["ssid"]} · 처음이면 허용을 눌러 주세요",
            Intent(Settings.Panel.ACTION_WIFI))
        return Result(true, "휴대폰이 와이파이를 기억했습니다. 처음이면 휴대폰에서 허용해 주세요")
    }

    private fun copy(ctx: Context, text: String): Result {
        // The clipboard write runs later on the main thread, so the success result returned below
        // does not confirm the clip was set.
        Handler(Looper.getMainLooper()).post {
            try {
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("Glim", text))
            } catch (e: Exception) { /* the notification below still carries the text */ }
        }
        // The title gives the length, and the collapsed text is flattened to one line and cut to
        // 120 characters; the full text goes to the expanded style.
        note(ctx, "복사했습니다 (${text.length}자)", text.replace('\n', ' ').take(120), null, text)
        return Result(true, "휴대폰 클립보드에 넣었습니다")
    }

    /**
     * Tries to open the target directly when allowed, then posts a notification either way;
     * if the direct start did not happen, the notification is the way to finish.
     */
    private fun open(ctx: Context, launch: Intent, title: String, text: String, done: String): Result {
        // NEW_TASK is needed because ctx need not be an activity, and the same flagged intent also
        // becomes the notification tap.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The app starts the activity itself only with the overlay permission; any failure to
        // start falls back to the notification.
        val opened = if (direct(ctx)) try { ctx.startActivity(launch); true } catch (e: Exception) { false } else false
        note(ctx, if (opened) title else "$title — 눌러서 열기", text, launch)
        // ok is true either way, because a posted notification counts as handled.
        return Result(true, if (opened) done else "휴대폰 알림을 눌러 마무리하세요")
    }

    private fun note(ctx: Context, title: String, text: String, tap: Intent?, long: String? = null) {
        try {
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL, "안경이 시킨 일", NotificationManager.IMPORTANCE_HIGH))
            val b = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
            // Expanded text is capped at 2000 characters.
            if (long != null) b.setStyle(Notification.BigTextStyle().bigText(long.take(2000)))
            // The id is taken before the PendingIntent so that its request code matches this
            // notification's id.
            val id = seq++
            if (tap != null) b.setContentIntent(PendingIntent.getActivity(
                ctx, id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            // Any failure here is swallowed, so the action's Result never depends on the
            // notification.
            mgr.notify(id, b.build())
        } catch (e: Exception) { /* a failed notification must not fail the action */ }
    }
}
