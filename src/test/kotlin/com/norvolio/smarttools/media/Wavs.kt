package com.norvolio.smarttools.media

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Sample rate of the test recordings. */
const val WAV_RATE = 8000

/** Writes [seconds] of a 440 Hz tone as a mono 16-bit WAV recording, as a phone's recorder might. */
fun writeToneWav(file: File, seconds: Double): File {
    val frames = (seconds * WAV_RATE).toInt()
    val buffer = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVE".toByteArray())
    buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(WAV_RATE).putInt(WAV_RATE * 2).putShort(2).putShort(16)
    buffer.put("data".toByteArray()).putInt(frames * 2)
    for (i in 0 until frames) buffer.putShort((sin(2 * PI * 440 * i / WAV_RATE) * 12000).toInt().toShort())
    file.writeBytes(buffer.array())
    return file
}

/** The number of sample frames in a mono 16-bit WAV file. */
fun wavFrames(file: File): Int = (file.length().toInt() - 44) / 2
