/*
 * The activity is a single settings screen that pairs the phone with the glasses by scanning a QR
 * code, opens system settings for notification access and the overlay permission, and switches
 * location sharing and the wrist remote on and off. Every label and visibility is recomputed by
 * paint(), which reads current state from Peer, Where, Wrist, Act and Listen instead of keeping
 * its own copy. Click handlers change that state and then call paint() or schedule it. While the
 * activity is resumed, a runnable repaints every two seconds so the elapsed-second counters
 * advance. Permission answers return through onRequestPermissionsResult, which branches on the
 * three request codes.
 */
package com.garritec.relay

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * All delayed repaints and the tick loop are posted to this main-looper handler, so onDestroy
     * can cancel every one of them with a single call.
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var peer: Peer

    private lateinit var vState: TextView
    private lateinit var vWhere: TextView
    private lateinit var vHow: TextView
    private lateinit var bPair: Button
    private lateinit var bAccess: Button
    private lateinit var bForget: Button
    private lateinit var bLoc: Button
    private lateinit var vLoc: TextView
    private lateinit var bAct: Button
    private lateinit var bDirect: Button
    private lateinit var vAct: TextView
    /**
     * These wrist views are nullable, not lateinit, because they are created only when vHow's
     * parent is a LinearLayout; paintWrist returns early while bWrist is null.
     */
    private var vWrist: TextView? = null
    private var bWrist: Button? = null
    /**
     * Kept so onDestroy can stop the camera scanner; it stays null until a pair tap happens with
     * the camera permission already granted.
     */
    private var scan: Scan? = null

    /**
     * Each run paints and then reposts itself 2000 ms later, which makes a refresh loop; onResume
     * starts it and onPause removes it, so it runs only while the screen is in front.
     */
    private val tick = object : Runnable {
        override fun run() { paint(); ui.postDelayed(this, 2000) }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.relay)
        // peer must exist before the paint() at the end of onCreate, because paint() reads
        // peer.url().
        peer = Peer(this)

        vState = findViewById(R.id.state)
        vWhere = findViewById(R.id.where)
        vHow = findViewById(R.id.how)
        bPair = findViewById(R.id.pair)
        bAccess = findViewById(R.id.access)
        bForget = findViewById(R.id.forget)
        bLoc = findViewById(R.id.loc)
        vLoc = findViewById(R.id.locState)
        bAct = findViewById(R.id.act)
        bDirect = findViewById(R.id.direct)
        vAct = findViewById(R.id.actState)

        // 휴대폰에서 소리가 나면 그 동안 안경 화면에 자막으로 띄웁니다.
        (vHow.parent as? LinearLayout)?.addView(Button(this).apply {
            text = "휴대폰 소리 → 안경 자막"
            setOnClickListener { startActivity(Intent(this@MainActivity, Hear::class.java)) }
        })

        (vHow.parent as? LinearLayout)?.apply { wristCard(this) }

        bPair.setOnClickListener { startScan() }
        bAccess.setOnClickListener { openAccess() }
        // Forgetting the pairing repaints at once instead of waiting up to two seconds for the
        // tick.
        bForget.setOnClickListener { peer.clear(); paint() }

        bAct.setOnClickListener {
            // The answers are not checked here; the ASK_ACT result only triggers a repaint, and
            // paint() asks Act which permissions are now held. POST_NOTIFICATIONS is a runtime
            // permission only from API 33.
            val want = arrayListOf(
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.WRITE_CONTACTS
            )
            if (Build.VERSION.SDK_INT >= 33) want.add(Manifest.permission.POST_NOTIFICATIONS)
            ActivityCompat.requestPermissions(this@MainActivity, want.toTypedArray(), ASK_ACT)
        }

        bDirect.setOnClickListener {
            // 이 앱을 지정해 열 수 없으면 전체 목록을 엽니다.
            try {
                // The package URI opens this app's own overlay entry. If that fails, the general
                // overlay list is tried, and a second failure is ignored.
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + packageName)))
            } catch (e: Exception) {
                try { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) }
                catch (e: Exception) { }
            }
        }

        bLoc.setOnClickListener {
            // Stopping is followed by a 300 ms delayed repaint so Where can update its flags
            // before the button label is recomputed.
            if (Where.on) { Where.stop(this); ui.postDelayed({ paint() }, 300) }
            else shareWhere()
        }

        paint()
    }

    override fun onResume() { super.onResume(); ui.post(tick) }
    override fun onPause() { ui.removeCallbacks(tick); super.onPause() }
    /**
     * Clearing all handler callbacks also drops pending delayed repaints and any Wrist restart
     * queued by restartWrist.
     */
    override fun onDestroy() { scan?.stop(); ui.removeCallbacksAndMessages(null); super.onDestroy() }

    // 손목 리모컨 켜기/끄기와 설정 스위치를 붙입니다.
    private fun wristCard(box: LinearLayout) {
        // Converts 12 dp to pixels. At density 2.0, pad is 24, so the header gets 48 px of top
        // padding and 12 px of bottom padding.
        val pad = (12 * resources.displayMetrics.density).toInt()

        box.addView(TextView(this).apply {
            text = "손목 리모컨 (시계 음악 단추)"
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, pad * 2, 0, pad / 2)
        })

        vWrist = TextView(this)
        box.addView(vWrist)

        bWrist = Button(this).apply {
            setOnClickListener {
                if (Wrist.on) Wrist.stop(this@MainActivity)
                else {
                    // Notification permission is requested without waiting for the answer, and
                    // Wrist.start runs straight after in either case.
                    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(this@MainActivity,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS), ASK_ACT)
                    }
                    Wrist.start(this@MainActivity)
                }
                // Both branches repaint 400 ms later, giving Wrist time to change its on flag
                // before the label is read.
                ui.postDelayed({ paint() }, 400)
            }
        }
        box.addView(bWrist)

        // 시계의 소리 단추도 메뉴 조작에 쓸지 정합니다.
        box.addView(CheckBox(this).apply {
            text = "시계 소리 단추도 쓰기 (+ 톡톡 · − 뒤로)"
            // The checkbox starts from Wrist's stored setting each time the card is built.
            isChecked = Wrist.volume(this@MainActivity)
            setOnCheckedChangeListener { _, on ->
                Wrist.setVolume(this@MainActivity, on)
                // 손목이 이미 도는 중에 설정을 바꾸면 다시 읽도록 똑같이 한 번 끄고 켭니다.
                restartWrist(this@MainActivity)
            }
        })

        // 시계가 리모컨을 못 잡을 때 들리지 않는 소리를 틀어 둡니다.
        box.addView(CheckBox(this).apply {
            text = "조용한 소리 틀어 두기 (시계가 리모컨을 못 잡을 때)"
            isChecked = Wrist.quiet(this@MainActivity)
            setOnCheckedChangeListener { _, on ->
                Wrist.setQuiet(this@MainActivity, on)
                restartWrist(this@MainActivity)
            }
        })

        box.addView(TextView(this).apply {
            setPadding(0, pad / 2, 0, pad)
            text = "처음 한 번\n" +
                "1. 시계 앱(레드미 워치는 Mi Fitness)에서 시계의 음악 조절을 켭니다. 알림 읽기를 묻으면 허용합니다. 메뉴 이름은 앱 판마다 조금 다를 수 있습니다.\n" +
                "2. 위의 '손목 리모컨 켜기' 를 누릅니다. 알림줄에 '손목 리모컨 켜짐' 이 뜹니다.\n" +
                "3. 시계에서 음악 화면을 엽니다. 곡 이름 자리에 'Glim 리모컨' 이나 렌즈에 떠 있는 것이 보이면 이어진 것입니다.\n" +
                "\n" +
                "단추\n" +
                "⏮ 이전 = 뒤로 쓸기 · ⏯ = 톡(고르기) · ⏭ 다음 = 앞으로 쓸기\n" +
                "⏯ 를 빨리 두 번 = 톡톡(메뉴)\n" +
                "\n" +
                "잘 안 될 때\n" +
                "· 시계에 다른 곡 이름이 보이면 그 음악 앱을 멈추고 리모컨을 껐다 켭니다.\n" +
                "· 그래도 안 되면 '조용한 소리 틀어 두기' 를 켭니다(들리지 않는 소리입니다).\n" +
                "· 켜 둔 동안 이 휴대폰으로 음악을 틀면 단추가 그 음악으로 갑니다. 음악을 멈추면 돌아옵니다.\n" +
                "· 안경의 HUD 커넥터도 새 판이어야 합니다."
        })
    }

    /**
     * When the remote is off, only the stored setting changes. When it is on, it is stopped, then
     * started again 300 ms later and repainted, so the new setting is read on start.
     */
    private fun restartWrist(activity: MainActivity) {
        if (Wrist.on) {
            Wrist.stop(activity)
            activity.ui.postDelayed({ Wrist.start(activity); activity.paint() }, 300)
        }
    }

    /**
     * The first matching case sets the message: off, unpaired, problem text, no press yet, then
     * the last press. Seconds use integer division, so a press 5999 ms ago shows as 5 seconds.
     */
    private fun paintWrist() {
        val button = bWrist ?: return
        button.text = if (Wrist.on) "손목 리모컨 끄기" else "손목 리모컨 켜기"
        vWrist?.text = when {
            !Wrist.on ->
                "레드미 워치처럼 앱을 깔 수 없는 시계도 음악 단추로 안경 메뉴를 넘기고 고를 수 있습니다."
            peer.url() == null ->
                "먼저 안경과 짝지어 주세요"
            Wrist.problem.isNotEmpty() ->
                Wrist.problem
            Wrist.lastAt == 0L ->
                "켜 둠 · 시계의 음악 단추를 눌러 보세요"
            else -> buildString {
                append("마지막: ").append(Wrist.say(Wrist.last))
                append(" · ").append((System.currentTimeMillis() - Wrist.lastAt) / 1000).append("초 전")
                // 렌즈에 띄운 것이 있으면 같이 적습니다.
                if (Wrist.shown.isNotEmpty()) append("\n렌즈: ").append(Wrist.shown)
            }
        }
    }

    /**
     * Without the camera permission, this only asks for it and returns. The ASK_CAM result calls
     * startScan again if the permission is granted, so scanning resumes without another tap.
     */
    private fun startScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), ASK_CAM)
            return
        }
        vState.text = "안경 화면의 QR 을 비추세요"
        // peer.take decides whether the scanned text is accepted. The Listen component is
        // restarted only on acceptance. The error callback shows the scanner's message in the
        // state line.
        scan = Scan(this, this).also { s ->
            s.start(
                { url ->
                    // Painted before the message is set, so the message is not painted over.
                    val paired = peer.take(url)
                    paint()
                    if (paired) {
                        vState.text = "짝지었습니다"
                        // Re-toggling the listener after a new pairing.
                        restartListener()
                    } else vState.text = "안경이 띄운 QR 이 아닙니다"
                },
                { err -> vState.text = err }
            )
        }
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        when (req) {
            // Only the first result is checked because this request asks for one permission.
            ASK_CAM -> if (res.firstOrNull() == PackageManager.PERMISSION_GRANTED) startScan()
            ASK_ACT -> paint()           // 허용한 권한을 반영해 문구를 고칩니다
            ASK_LOC -> {
                // This re-checks fine location rather than reading res, so a coarse-only grant is
                // treated as a refusal.
                if (hasWhere()) shareWhere()
                else vLoc.text = "위치 권한이 없으면 안경에 자리를 빌려줄 수 없습니다"
            }
        }
    }

    // 정밀 위치 권한이 있는지 봅니다.
    private fun hasWhere() = ContextCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun shareWhere() {
        if (!hasWhere()) {
            // After the dialog, the ASK_LOC branch calls shareWhere again, which then reaches
            // Where.start if fine location was granted.
            val want = arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= 33) want.add(Manifest.permission.POST_NOTIFICATIONS)
            ActivityCompat.requestPermissions(this, want.toTypedArray(), ASK_LOC)
            return
        }
        Where.start(this)
        ui.postDelayed({ paint() }, 400)
    }

    private fun openAccess() {
        // If the notification listener settings screen cannot be opened, the general settings
        // screen is tried. A second failure is ignored.
        try { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        catch (e: Exception) { try { startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (e: Exception) { } }
    }

    private fun restartListener() {
        val cn = ComponentName(this, Listen::class.java)
        try {
            // Disabling and then re-enabling the Listen component with DONT_KILL_APP makes the
            // system drop it and bind it again without killing this process. Failures are ignored.
            packageManager.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            packageManager.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        } catch (e: Exception) { }
    }

    private fun allowed(): Boolean {
        // A missing setting is treated as an empty string, which counts as not allowed. Matching
        // on the package name accepts any enabled listener from this package.
        val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners") ?: ""
        return flat.contains(packageName)
    }

    private fun paint() {
        val url = peer.url()
        val access = allowed()

        vWhere.text = url ?: "아직 짝짓지 않았습니다"
        bForget.visibility = if (url != null) View.VISIBLE else View.GONE
        bPair.text = if (url == null) "안경 QR 찍기" else "다시 짝짓기"

        // 알림 읽기가 꺼져 있을 때만 설정 단추를 보입니다.
        bAccess.visibility = if (access) View.GONE else View.VISIBLE

        // The order matters: missing notification access is reported before a missing pairing, and
        // Listen.ready is checked only when both are in place.
        vState.text = when {
            !access -> "알림 읽기를 켜야 합니다"
            url == null -> "안경 화면의 QR 을 찍어 주세요"
            Listen.ready() -> "보내는 중"
            else -> "알림 읽기를 켠 뒤 잠시 기다려 주세요"
        }

        paintWrist()

        bLoc.text =
            if (Where.on) "자리 빌려주기 끄기" else "자리 빌려주기 켜기"
        vLoc.text = when {
            !Where.on -> "안경에는 GPS 가 없습니다. 켜 두면 길 안내·버스·별 같은 앱이 이 휴대폰의 자리를 씁니다."
            url == null -> "먼저 안경과 짝지어 주세요"
            // Where.sent is treated as a millisecond timestamp, and 0 means nothing has been sent
            // yet. A fix sent 12,400 ms ago shows as 12 seconds.
            Where.tracking && Where.sent > 0 ->
                "안경에 보내는 중 · ${(System.currentTimeMillis() - Where.sent) / 1000}초 전"
            Where.tracking -> "자리를 잡는 중…"
            else -> "켜 둠 · 안경이 물을 때만 GPS 를 켭니다"
        }

        // The button stays visible while either the calendar or the contacts permission is
        // missing.
        bAct.visibility =
            if (!Act.calendarOk(this) || !Act.contactsOk(this)) View.VISIBLE else View.GONE
        // The overlay button is shown only while Act.direct reports false.
        bDirect.visibility =
            if (!Act.direct(this)) View.VISIBLE else View.GONE

        // 권한마다 이 휴대폰이 바로 하는지, 앱을 열어 주는지 적습니다.
        vAct.text = "안경에서 보고 끄덕인 일을 이 휴대폰이 합니다.\n" +
            "일정 ${if (Act.calendarOk(this)) "바로 넣음" else "달력 앱을 열어 줌"} · " +
            "연락처 ${if (Act.contactsOk(this)) "바로 넣음" else "연락처 앱을 열어 줌"}\n" +
            "알람·지도·링크 ${if (Act.direct(this)) "바로 엶" else "알림을 한 번 눌러야 열림"}\n" +
            "돈 보내기, 메시지 보내기, 전화 걸기는 하지 않습니다."

        vHow.text =
            "1. 안경에서 HUD 커넥터를 엽니다\n" +
            "2. 렌즈에 뜬 QR 을 이 앱으로 찍습니다\n" +
            "3. 알림 읽기를 켭니다\n\n" +
            "어떤 알림을 띄울지는 안경에서 고릅니다.\n" +
            "알림은 이 앱에 적히지 않고 안경으로만 갑니다.\n" +
            "같은 Wi-Fi 안에서만 오갑니다.\n\n" +
            "자리 빌려주기는 휴대폰을 껐다 켠 뒤에는 한 번 다시 눌러 주세요."
    }

    /**
     * The codes tell onRequestPermissionsResult which dialog answered. ASK_ACT is shared by the
     * action button and the wrist notification request, and in both cases the result only
     * repaints.
     */
    private companion object {
        const val ASK_CAM = 71
        const val ASK_LOC = 72
        const val ASK_ACT = 73
    }
}
