/*
 * Protects requests between this side and its paired peer. A pairing string is turned into an
 * encryption key and a signing key, request bodies are sealed with AES-GCM, and each request
 * carries a timestamp, a nonce and an HMAC signature in headers. call runs the client path: it
 * derives the keys, seals the body, signs the sealed text, sends the request, and opens a sealed
 * 2xx reply. On the receiving side, Guard checks the signature, then clock skew, then nonce reuse,
 * while Door counts failures per caller and blocks a caller after too many.
 */
package com.garritec.hud

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 브릿지 봉인 봉투 (SEAL v1).
 * 상대편과 상수/바이트 순서가 한 비트라도 어긋나면 봉투가 전부 깨지니 손대지 말 것.
 *
 * ── 규약 요약 ─────────────────────────────────────────────
 * 페어링 한 번에 두 키를 그 자리에서 함께 만든다:
 *   master = SHA-256("glim-link-1\0" + pair);  enc = HMAC(master,"enc");  mac = HMAC(master,"mac")
 *
 * 암호   : AES-256-GCM (iv 12B + ct + tag16 → 전부 base64url 한 줄)
 *          plaintext = 요청 본문 UTF-8, 본문이 비어 있지 않을 때만
 *          AAD = "glim-link-1"
 * 서명   : base64url( HMAC-SHA256( mac, canon ) )
 *          canon = METHOD("\n") TARGET("\n") TS("\n") NONCE("\n") base64url(SHA-256(body))
 * 헤더   : x-glim-n(nonce) · x-glim-ts(밀리초, unix) · x-glim-sig · x-glim-seal(봉인됐을 때만 "1")
 */
object Seal {

    /** 두 키 — 페어링 한 번에 쌍으로 파생. */
    class Keys(pair: String) {
        /**
         * The NUL byte separates the fixed prefix from the pairing string. Both derived keys are
         * 32-byte HMAC-SHA256 outputs, so enc gives AES-256.
         */
        private val master = sha256("glim-link-1\u0000$pair".toByteArray())
        val enc: ByteArray = hmac(master, "enc".toByteArray())
        val mac: ByteArray = hmac(master, "mac".toByteArray())
    }

    /**
     * Bound into every seal and open, so a peer using different AAD fails the GCM tag check.
     */
    private const val AAD = "glim-link-1"

    /** 시계 허용치 (5분). */
    const val SKEW_MS = 5 * 60_000L

    const val H_TS = "x-glim-ts"
    const val H_NONCE = "x-glim-n"
    const val H_SIG = "x-glim-sig"
    const val H_SEAL = "x-glim-seal"

    private val rnd = SecureRandom()
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private val unb64 = Base64.getUrlDecoder()

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    fun nonce(): String {
        // 12 random bytes encode to 16 base64url characters, which is inside the 8..64 length that
        // Guard accepts.
        val b = ByteArray(12); rnd.nextBytes(b); return b64.encodeToString(b)
    }

    // ─── 서명 ────────────────────────────────────────────────

    // 서명 정본 문자열 : METHOD(대문자) "\n" target "\n" 유닉스 밀리초 "\n" 논스 "\n" bodyHash
    //   - bodyHash = 본문 UTF-8 -> SHA-256 -> base64url(패딩 없음)
    //   - 본문 없는 호출은 빈 문자열("")의 해시를 자리에 둔다
    // 서명 : HMAC-SHA256(mac키, 위 정본) -> base64url(패딩 없음)
    private fun canon(method: String, target: String, ts: Long, nonce: String, body: String): ByteArray {
        // An empty body hashes the empty string, so GET and empty POST requests still have a fixed
        // last field.
        val h = b64.encodeToString(sha256(body.toByteArray()))
        return "${method.uppercase()}\n$target\n$ts\n$nonce\n$h".toByteArray()
    }

    /**
     * call passes the sealed wire text here, not the plaintext, so a receiver verifies the
     * signature before it opens anything.
     */
    fun sign(k: Keys, method: String, target: String, ts: Long, nonce: String, body: String): String =
        b64.encodeToString(hmac(k.mac, canon(method, target, ts, nonce, body)))

    /** 상수시간 비교 (sig 비교용). 길이 다르면 false. */
    fun same(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    // ─── 봉인 / 개봉 ──────────────────────────────────────────

    /** 요청 본문 봉인 — base64url( iv + ct + tag16 ). */
    fun seal(k: Keys, plain: String): String {
        val iv = ByteArray(12); rnd.nextBytes(iv)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(k.enc, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(AAD.toByteArray())
        val ct = c.doFinal(plain.toByteArray()) // doFinal 이 ct+tag16 한 덩어리를 돌려준다
        // The iv goes first so that open can split it off as the leading 12 bytes.
        return b64.encodeToString(iv + ct)
    }

    /** 응답 본문 개봉 — 실패(형식 오류/태그 불일치/변조)는 조용히 null. */
    fun open(k: Keys, sealed: String): String? = try {
        val raw = unb64.decode(sealed.trim())
        // 28 is 12 iv bytes plus the 16-byte tag, the shortest valid envelope, which holds an
        // empty plaintext. Anything shorter returns null without decrypting.
        if (raw.size < 28) null else {
            val iv = raw.copyOfRange(0, 12)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(k.enc, "AES"), GCMParameterSpec(128, iv))
            c.updateAAD(AAD.toByteArray())
            // doFinal checks the tag over the AAD and the ciphertext and throws on a mismatch,
            // which the catch turns into null.
            String(c.doFinal(raw, 12, raw.size - 12))
        }
    } catch (e: Exception) { null }

    // ─── 호출 ─────────────────────────────────────────────────

    class Reply(val code: Int, val text: String?) {
        /**
         * A 2xx reply that fails to open, or brings a body unsealed, has null text, so ok is false
         * even though the status succeeded.
         */
        val ok get() = code in 200..299 && text != null
    }

    /**
     * 요청 한 방. 연결·입출력 실패는 Reply(0, null).
     * now 는 서명에 쓰는 시각 (기본 = 현재 시각).
     */
    fun call(
        base: String, pair: String, path: String, body: String?,
        connectMs: Int = 4_000, readMs: Int = 8_000, now: Long = System.currentTimeMillis(),
    ): Reply {
        // Keys are derived again on every call from the pairing string.
        val k = Keys(pair)
        // A null body means GET. An empty string still means POST, but nothing is sealed, no seal
        // header is sent and zero bytes are written.
        val method = if (body == null) "GET" else "POST"
        val sealed = if (body.isNullOrEmpty()) "" else seal(k, body)
        val nonce = nonce()
        return try {
            val conn = (URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = connectMs
                readTimeout = readMs
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                setRequestProperty(H_TS, now.toString())
                setRequestProperty(H_NONCE, nonce)
                // Only path is signed, not base, so the host part does not enter the signature.
                setRequestProperty(H_SIG, sign(k, method, path, now, nonce, sealed))
                if (sealed.isNotEmpty()) setRequestProperty(H_SEAL, "1")
                if (body != null) doOutput = true
            }
            try {
                if (body != null) conn.outputStream.use { it.write(sealed.toByteArray()) }
                val code = conn.responseCode
                // errorStream may be null, and a missing stream falls back to an empty string.
                val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                // 봉인 표시가 있으면 개봉(실패 시 null), 봉인 없는 답은 빈 것만 받고,
                // 에러 응답은 원문 그대로 넘긴다
                val text = if (conn.getHeaderField(H_SEAL) == "1") open(k, raw) else raw.takeIf { it.isEmpty() }
                // Non-2xx replies keep the raw text even when marked sealed. For 2xx, text is null
                // if opening failed or a non-empty body came unsealed.
                Reply(code, if (code in 200..299) text else raw)
            } finally { try { conn.disconnect() } catch (e: Exception) {} }
        } catch (e: Exception) { Reply(0, null) }
    }

    /** 응답을 사람이 읽을 문장으로 (시계 어긋남/옛 판/열쇠 불일치 구분). */
    fun why(r: Reply): String {
        // Code 0 comes only from call's outer catch on connection or I/O failure.
        if (r.code == 0) return "안경에 닿지 않습니다. 같은 Wi-Fi 인지, 안경에 HUD 커넥터가 켜져 있는지 보세요"
        return when {
            // The two text checks must come before the plain 401 branch, or every 401 would fall
            // into it. Each one matches a substring of the reply text.
            r.code == 401 && (r.text ?: "").contains("시각") -> "휴대폰과 안경의 시계가 5분 넘게 다릅니다. 두 기기 모두 '자동 시간'을 켜 주세요"
            r.code == 401 && (r.text ?: "").contains("열쇠가 맞지") -> "안경의 HUD 커넥터가 옛 판입니다. 새 판으로 바꾼 뒤 렌즈의 QR 로 다시 짝지어 주세요"
            r.code == 401 -> "열쇠가 맞지 않습니다. 안경 HUD 커넥터의 QR 로 다시 짝지어 주세요"
            r.code == 429 -> "틀린 열쇠가 거듭 와서 안경이 잠깐 막았습니다. 10분 뒤에 다시 해 보세요"
            r.code == 404 -> "안경의 HUD 커넥터가 옛 판입니다. 새 판으로 바꿔 주세요"
            // Outside the codes above, call only yields null text for a 2xx reply whose body did
            // not open or came unsealed.
            r.text == null -> "안경의 답을 풀지 못했습니다. 다시 짝지어 주세요"
            else -> "안경이 ${r.code} 로 답했습니다"
        }
    }

    // ─── 도어 정책 ────────────────────────────────────────────
    // 상대별 실패를 창(windowMs) 안에서 세고, 한도(limit)에 닿으면 blockMs 동안 막는다.
    class Door(
        private val limit: Int = 10,
        private val windowMs: Long = 10 * 60_000L,
        private val blockMs: Long = 10 * 60_000L,
    ) {
        private class Mark(var n: Int, var since: Long, var until: Long)
        private val marks = HashMap<String, Mark>()
        /**
         * A caller is blocked while until lies in the future. An unknown caller has no mark and is
         * open.
         */
        @Synchronized fun closed(who: String, now: Long): Boolean =
            (marks[who]?.until ?: 0L) > now
        @Synchronized fun fail(who: String, now: Long) {
            // 찌꺼기 정리 (블록도 꺼져 있고 창도 지난 칸 버림)
            if (marks.size > 1024)
                // Once the map exceeds 1024 entries, this drops only marks whose block has ended
                // and whose window has passed.
                marks.entries.removeIf { it.value.until <= now && now - it.value.since > windowMs }
            val m = marks.getOrPut(who) { Mark(0, now, 0L) }
            // With the defaults, the tenth failure within ten minutes of the first sets until to
            // now + 600000 ms and restarts the count at zero.
            if (now - m.since > windowMs) { m.n = 0; m.since = now } // 창 리셋
            m.n++
            if (m.n >= limit) { m.until = now + blockMs; m.n = 0; m.since = now }
        }
        /**
         * A success forgets every failure for this caller, including an active block.
         */
        @Synchronized fun pass(who: String) { marks.remove(who) }
    }

    // ─── 수신 검증 ────────────────────────────────────────────
    enum class Verdict { OK, BAD, STALE, REPLAY }

    /** 들어온 봉투 하나를 검증 — sig·skew·replay. */
    class Guard(private val k: Keys, private val cap: Int = 4096) {
        private val seen = LinkedHashMap<String, Long>() // nonce → 기억 만료(ms)
        @Synchronized
        fun check(method: String, target: String, ts: Long, nonce: String, body: String, sig: String, now: Long): Verdict {
            // This cheap length check runs before the HMAC is computed.
            if (nonce.length !in 8..64) return Verdict.BAD
            if (!same(sign(k, method, target, ts, nonce, body), sig)) return Verdict.BAD
            // Skew is only judged after the signature passes, so an unsigned request is reported
            // BAD, never STALE.
            if (kotlin.math.abs(now - ts) > SKEW_MS) return Verdict.STALE
            // The loop walks in insertion order and stops at the first unexpired entry.
            val it = seen.entries.iterator(); while (it.hasNext()) { val e = it.next(); if (e.value < now) it.remove() else break }
            if (seen.containsKey(nonce)) return Verdict.REPLAY
            // max(300000, 600000) = 600000, so a nonce is remembered for ten minutes.
            seen[nonce] = now + kotlin.math.max(SKEW_MS, 600_000)
            // The oldest inserted nonces are evicted first once the map grows past cap.
            while (seen.size > cap) seen.remove(seen.keys.first())
            return Verdict.OK
        }
    }
}
