package com.garritec.hud

import com.garritec.stubs.send
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress

class SealTest {
    private val k = Seal.Keys("pair-key")

    @Test
    fun guardJudgesSignatureTimeAndReplay() {
        val g = Seal.Guard(k)
        val t = 1_000_000L
        val n = "abcdefgh12"
        val sig = Seal.sign(k, "POST", "/n", t, n, "body")
        assertEquals(Seal.Verdict.BAD, g.check("POST", "/n", t, n, "other", sig, t))
        assertEquals(Seal.Verdict.BAD, g.check("POST", "/n", t, n, "body", Seal.sign(Seal.Keys("else"), "POST", "/n", t, n, "body"), t))
        assertEquals(Seal.Verdict.BAD, g.check("POST", "/n", t, "short", "body", Seal.sign(k, "POST", "/n", t, "short", "body"), t))
        assertEquals(Seal.Verdict.STALE, g.check("POST", "/n", t, n, "body", sig, t + Seal.SKEW_MS + 1))
        assertEquals(Seal.Verdict.OK, g.check("POST", "/n", t, n, "body", sig, t + 1000))
        assertEquals(Seal.Verdict.REPLAY, g.check("POST", "/n", t, n, "body", sig, t + 2000))
    }

    @Test
    fun doorBlocksAfterTheLimitAndPassClearsIt() {
        val d = Seal.Door(limit = 3, windowMs = 1000, blockMs = 5000)
        d.fail("a", 0); d.fail("a", 10)
        assertFalse(d.closed("a", 20))
        d.fail("a", 1500); d.fail("a", 1600)
        assertFalse("the window restarted, so two fails are not three", d.closed("a", 1700))
        d.fail("a", 1700)
        assertTrue(d.closed("a", 1800))
        assertFalse(d.closed("b", 1800))
        assertFalse(d.closed("a", 6800))
        d.fail("a", 7000); d.fail("a", 7001); d.fail("a", 7002)
        assertTrue(d.closed("a", 7003))
        d.pass("a")
        assertFalse(d.closed("a", 7004))
    }

    @Test
    fun sealOpensOnlyWithTheSameKeys() {
        val s = Seal.seal(k, "안녕 glasses")
        assertEquals("안녕 glasses", Seal.open(k, s))
        assertNull(Seal.open(Seal.Keys("else"), s))
    }

    @Test
    fun anUnsealedBodyInASuccessIsNotTaken() {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { send(it, 200, "1\tnote\tx") }
        s.start()
        try {
            val r = Seal.call("http://127.0.0.1:${s.address.port}", "pair-key", "/pull", null)
            assertEquals(200, r.code)
            assertFalse(r.ok)
            assertTrue(Seal.why(r).startsWith("안경의 답을 풀지 못했습니다"))
        } finally { s.stop(0) }
    }

    @Test
    fun whyTellsEachFailureApart() {
        assertTrue(Seal.why(Seal.Reply(0, null)).startsWith("안경에 닿지 않습니다"))
        assertTrue(Seal.why(Seal.Reply(401, "시각이 어긋났습니다")).startsWith("휴대폰과 안경의 시계가"))
        assertTrue(Seal.why(Seal.Reply(401, "열쇠가 맞지 않음")).startsWith("안경의 HUD 커넥터가 옛 판입니다. 새 판으로 바꾼 뒤"))
        assertTrue(Seal.why(Seal.Reply(401, "bad signature")).startsWith("열쇠가 맞지 않습니다"))
        assertTrue(Seal.why(Seal.Reply(429, "")).startsWith("틀린 열쇠가 거듭"))
        assertEquals("안경의 HUD 커넥터가 옛 판입니다. 새 판으로 바꿔 주세요", Seal.why(Seal.Reply(404, "")))
        assertTrue(Seal.why(Seal.Reply(200, null)).startsWith("안경의 답을 풀지 못했습니다"))
        assertEquals("안경이 500 로 답했습니다", Seal.why(Seal.Reply(500, "boom")))
    }
}
