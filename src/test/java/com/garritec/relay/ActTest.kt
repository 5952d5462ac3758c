package com.garritec.relay

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.time.LocalDateTime
import java.time.ZoneId

/** Stands in for the phone's calendar: calendars from [rows] (id, primary, access, visible), inserted events in [events]. */
class Calendars : ContentProvider() {
    val rows = ArrayList<Array<Any>>()
    val events = ArrayList<ContentValues>()
    var refuse = false
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p).apply { rows.forEach { addRow(it) } }
    override fun insert(uri: Uri, v: ContentValues?): Uri {
        if (refuse) throw SecurityException("no")
        events.add(v!!)
        return ContentUris.withAppendedId(uri, events.size.toLong())
    }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ActTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cal = Robolectric.setupContentProvider(Calendars::class.java, CalendarContract.AUTHORITY)

    private fun notes(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun noted(title: String): Notification =
        notes().first { it.extras.getCharSequence(Notification.EXTRA_TITLE) == title }
    private fun tap(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent
    private fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)

    @Test
    fun deedLinesAreCarriedOut() {
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        cal.rows.add(arrayOf(3L, 1, CalendarContract.Calendars.CAL_ACCESS_OWNER, 1))
        assertEquals(Act.Result(true, "일정에 넣었습니다"), Act.run(app, "event\ttitle=회의\tstart=2027-01-05T14:00\tplace=3층"))
        val e = cal.events.single()
        val start = LocalDateTime.of(2027, 1, 5, 14, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(3L, e.getAsLong(CalendarContract.Events.CALENDAR_ID))
        assertEquals("회의", e.getAsString(CalendarContract.Events.TITLE))
        assertEquals(start, e.getAsLong(CalendarContract.Events.DTSTART))
        assertEquals(start + 3_600_000L, e.getAsLong(CalendarContract.Events.DTEND))
        assertEquals("회의 · 2027-01-05 14:00", noted("일정을 넣었습니다").extras.getCharSequence(Notification.EXTRA_TEXT))

        assertEquals(Act.Result(true, "휴대폰 클립보드에 넣었습니다"), Act.run(app, "copy\ttext=문 비밀번호 1234"))
        ShadowLooper.idleMainLooper()
        assertEquals("문 비밀번호 1234", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        noted("복사했습니다 (11자)")
        for (line in listOf("map\tplace=서울역", "call\tphone=010-1234-5678", "link\turl=https://example.com/a"))
            assertEquals(line, Act.Result(true, "휴대폰 알림을 눌러 마무리하세요"), Act.run(app, line))
        assertEquals("geo:0,0?q=%EC%84%9C%EC%9A%B8%EC%97%AD", tap(noted("길 찾기 — 눌러서 열기")).dataString)
        assertEquals("example.com", noted("링크 — 눌러서 열기").extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    @Test
    fun eventGoesToTheBestCalendarOrToTheCalendarApp() {
        assertEquals(Act.Result(true, "휴대폰 알림을 눌러 마무리하세요"), Act.run(app, "event\ttitle=소풍\tstart=2027-05-01"))
        val i = tap(noted("일정 — 눌러서 열기"))
        assertEquals(Intent.ACTION_INSERT, i.action)
        assertTrue(i.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false))
        assertEquals("소풍", i.getStringExtra(CalendarContract.Events.TITLE))

        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        cal.rows.add(arrayOf(1L, 1, CalendarContract.Calendars.CAL_ACCESS_READ, 1))
        Act.run(app, "event\ttitle=소풍\tstart=2027-05-01")
        assertTrue("a read-only calendar is not used", cal.events.isEmpty())

        cal.rows.add(arrayOf(2L, 0, CalendarContract.Calendars.CAL_ACCESS_OWNER, 1))
        cal.rows.add(arrayOf(4L, 1, CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR, 1))
        cal.rows.add(arrayOf(5L, 1, CalendarContract.Calendars.CAL_ACCESS_OWNER, 0))
        assertEquals(Act.Result(true, "일정에 넣었습니다"), Act.run(app, "event\ttitle=소풍\tstart=2027-05-01"))
        val e = cal.events.single()
        assertEquals(4L, e.getAsLong(CalendarContract.Events.CALENDAR_ID))
        assertEquals(1, e.getAsInteger(CalendarContract.Events.ALL_DAY))
        assertEquals("UTC", e.getAsString(CalendarContract.Events.EVENT_TIMEZONE))
        assertEquals(1_809_129_600_000L, e.getAsLong(CalendarContract.Events.DTSTART))
        assertEquals(1_809_129_600_000L + 86_400_000L, e.getAsLong(CalendarContract.Events.DTEND))
        assertEquals(Act.Result(false, "날짜를 읽지 못했습니다"), Act.run(app, "event\ttitle=소풍\tstart=내일"))
    }

    @Test
    fun contactGoesInOneBatchOrToTheContactsApp() {
        assertEquals(Act.Result(true, "휴대폰 알림을 눌러 마무리하세요"), Act.run(app, "contact\torg=가람상사\tphone=010-1234-5678"))
        val i = tap(noted("연락처 — 눌러서 열기"))
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, i.type)
        assertEquals("가람상사", i.getStringExtra(ContactsContract.Intents.Insert.NAME))

        grant(Manifest.permission.WRITE_CONTACTS)
        assertEquals(Act.Result(true, "연락처에 넣었습니다"), Act.run(app, "contact\tname=한가람\tphone=010-1234-5678\trole=팀장"))
        val ops = shadowOf(app.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY)
        assertEquals(4, ops.size)
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops[0].uri)
        assertEquals("한가람 · 010-1234-5678", noted("연락처에 넣었습니다").extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    @Test
    fun wifiSuggestionStatuses() {
        val wm = shadowOf(app.getSystemService(WifiManager::class.java))
        assertTrue(Act.run(app, "wifi\tssid=카페\tpass=12345678").ok)
        assertEquals(1, app.getSystemService(WifiManager::class.java).networkSuggestions.size)
        wm.setAddNetworkSuggestionsResult(WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE)
        assertTrue(Act.run(app, "wifi\tssid=카페").ok)
        wm.setAddNetworkSuggestionsResult(WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL)
        assertEquals(Act.Result(false, "휴대폰이 와이파이를 받지 않았습니다 (1)"), Act.run(app, "wifi\tssid=카페"))
        assertEquals(Act.Result(false, "와이파이 이름이나 비밀번호의 꼴이 맞지 않습니다"), Act.run(app, "wifi\tssid=카페\tpass=비밀번호123"))
    }

    @Test
    fun openStartsAtOnceOnlyWithTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(Act.Result(true, "알람을 맞췄습니다"), Act.run(app, "alarm\ttime=07:30\tlabel=기상"))
        val a = shadowOf(app).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_ALARM, a.action)
        assertEquals(7, a.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(30, a.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        noted("알람 07:30")

        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(Act.Result(true, "휴대폰 알림을 눌러 마무리하세요"), Act.run(app, "timer\tseconds=90000"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(86_400, tap(noted("타이머 — 눌러서 열기")).getIntExtra(AlarmClock.EXTRA_LENGTH, 0))
    }

    @Test
    fun failuresComeBackWithTheirReason() {
        assertEquals(Act.Result(false, "무슨 일인지 모릅니다"), Act.run(app, "dance\tstyle=tango"))
        assertEquals(Act.Result(false, "phone 이(가) 없습니다"), Act.run(app, "call"))
        assertEquals(Act.Result(false, "휴대폰에서 하지 못했습니다"), Act.run(app, "alarm\ttime=7"))
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        cal.rows.add(arrayOf(1L, 1, CalendarContract.Calendars.CAL_ACCESS_OWNER, 1))
        cal.refuse = true
        assertEquals(Act.Result(false, "휴대폰에서 권한을 주지 않았습니다. 휴대폰의 HUD 커넥터를 열어 주세요"),
            Act.run(app, "event\ttitle=a\tstart=2027-01-01"))
    }

    @Test
    fun actAndDirectButtons() {
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        m.findViewById<Button>(R.id.act).performClick()
        val asked = shadowOf(m).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        m.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0, -1, -1))
        val text = m.findViewById<TextView>(R.id.actState).text.toString()
        assertTrue(text, text.contains("일정 바로 넣음 · 연락처 연락처 앱을 열어 줌"))

        m.findViewById<Button>(R.id.direct).performClick()
        val o = shadowOf(m).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, o.action)
        assertEquals("package:com.garritec.relay", o.dataString)
    }
}
