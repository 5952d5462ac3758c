/*
 * Decides, one 100 ms loudness value at a time, whether the audio held so far should be kept, sent
 * as an utterance or thrown away. Three counters track held time, the current run of quiet and
 * total loud time. feed updates them, picks a verdict and resets all three whenever the verdict is
 * not KEEP, so each call belongs to the utterance that began after the last SEND or DROP.
 */
package com.garritec.relay

/**
 * Cuts the stream of sound into utterances, using silence as punctuation.
 *
 * An utterance ends when the speaker pauses once minMs has passed, or when it
 * reaches maxMs. Utterances with less than 400 ms of voice are dropped.
 */
class Cut(
    private val quietRms: Double = 220.0,  // below this, treat as silence
    private val minMs: Int = 2500,         // don't send less than this
    private val maxMs: Int = 7000,         // ...or more than this, wherever the pause is
    private val pauseMs: Int = 500,        // this much quiet ends an utterance
    private val stepMs: Int = 100,         // length of each fed chunk
) {
    enum class Say { KEEP, SEND, DROP }

    private var heldMs = 0
    private var quietMs = 0
    private var loudMs = 0

    // Feed the loudness of one stepMs-long chunk.
    fun feed(rms: Double): Say {
        heldMs += stepMs
        // A loud chunk resets the quiet run, so pauseMs must be continuous quiet, while loud time
        // accumulates over the whole utterance.
        if (rms < quietRms) quietMs += stepMs else { quietMs = 0; loudMs += stepMs }

        val say = when {
            // With defaults, 3 s of speech followed by 5 quiet chunks gives heldMs 3500, quietMs
            // 500 and loudMs 3000, so the second branch sends.
            heldMs >= maxMs -> if (loudMs >= 400) Say.SEND else Say.DROP
            heldMs >= minMs && quietMs >= pauseMs -> if (loudMs >= 400) Say.SEND else Say.DROP
            // Fifteen quiet chunks in a row drop the held audio at 1500 ms, so silence never
            // builds up before speech starts.
            loudMs == 0 && heldMs >= 1500 -> Say.DROP  // still waiting for anyone to speak
            else -> Say.KEEP
        }

        // Clearing all counters here matches the caller, which empties its sample buffer on SEND
        // and DROP.
        if (say != Say.KEEP) { heldMs = 0; quietMs = 0; loudMs = 0 }
        return say
    }
}
