package com.garritec.hud

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NoteTest {
    @Test
    fun itemsCommandsAndLocationsSurviveTheWire() {
        val a = Note.Item("k1", "메신저", "회사", "가람", "안녕\n내일 봐요", 1234L, canReply = true, big = true)
        val b = Note.Item("k2", "달력", "", "", "회의\t3시")
        assertEquals(listOf(a, b.copy(body = "회의 3시")), Note.read(Note.writeAll(listOf(a, b))))
        val dos = listOf(Note.Do.Drop("k1"), Note.Do.Reply("k1", "좋아요 %!"), Note.Do.Open("k2"), Note.Do.Act("7", "copy\ttext=a b"))
        assertEquals(dos, Note.readDos(dos.joinToString("\n") { Note.writeDo(it) }))
        assertTrue(Note.wantsLoc("x\n" + Note.WANT_LOC))
        assertEquals("37.500000 127.000000 5.0 9000", Note.readLoc(Note.writeLoc(37.5, 127.0, 5.0, 1000), 10_000))
        assertNull(Note.readLoc(Note.writeLoc(0.0, 0.0, 5.0, 0), 10_000))
        assertNull(Note.readLoc(Note.writeLoc(37.5, 127.0, 5.0, 700_000), 10_000))
    }
}
