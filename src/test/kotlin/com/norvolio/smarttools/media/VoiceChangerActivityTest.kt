/*
 * Picks a generated WAV tone as the recording, applies the chipmunk effect and exports the result.
 * The test then counts the output's frames and checks the shared MIME type. The file picker is
 * answered directly with the file's URI, and the main looper is run after picking and after
 * exporting so posted work finishes before the next step.
 */
package com.norvolio.smarttools.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.fp.forgetFileProviderFolders
import com.norvolio.smarttools.tools.VoiceChangerActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Giving a recording a chipmunk voice through the media3 stand-in's Sonic processor, and sharing it. */
@RunWith(RobolectricTestRunner::class)
class VoiceChangerActivityTest {

    @Before fun freshShareFolders() = forgetFileProviderFolders()

    @Test
    fun aRecordingGetsAChipmunkVoiceAndIsShared() {
        val activity = Robolectric.buildActivity(VoiceChangerActivity::class.java).setup().get()
        val root = activity.window.decorView
        // 2.56 s of tone, so the speed-up gives a whole number of seconds.
        val recording = writeToneWav(File(activity.cacheDir, "hello.wav"), 2.56)
        root.tap(activity.getString(R.string.action_choose_recording))
        // Returns the WAV's file URI as the picker's result, as if the user had chosen it.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(recording)))
        // Runs posted work from loading the picked file before an effect is chosen.
        shadowOf(Looper.getMainLooper()).idle()

        root.tap(activity.getString(R.string.effect_chipmunk))
        root.tap(activity.getString(R.string.action_export_share_effect))
        // Runs the export's posted work so the output file in cacheDir is written before it is
        // measured.
        shadowOf(Looper.getMainLooper()).idle()

        // 1.28 times as fast: 2.56 s of speech become 2 s.
        assertEquals(2 * WAV_RATE, wavFrames(File(activity.cacheDir, "smart_tools_chipmunk_voice.m4a")))
        // The chooser's inner intent carries the export as audio/mp4.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("audio/mp4", send.type)
    }
}
