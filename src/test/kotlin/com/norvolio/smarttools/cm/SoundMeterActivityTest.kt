/*
 * Tests the sound meter. With a microphone and the permission, a steady tone fed through
 * ShadowAudioRecord must read 70 dB as the minimum, average and maximum. Without the permission
 * the screen shows the permission title, and its button requests RECORD_AUDIO. The audio source is
 * set statically, so quiet() clears it after each test.
 */
package com.norvolio.smarttools.cm

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.tools.SoundMeterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SoundMeterActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun quiet() = ShadowAudioRecord.clearSource()

    /**
     * Returns the text of the last child of the row that holds label, where the value is expected
     * to be.
     */
    private fun View.valueOf(label: String) =
        (findText(label)!!.parent as ViewGroup).let { row -> (row.getChildAt(row.childCount - 1) as TextView).text.toString() }

    @Test
    fun aSteadyNoiseReadsAsItsLevel() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A tone at a tenth of full scale: 20·log10(0.1) dBFS plus the 90 dB offset is 70 dB.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Called for each read. It fills the whole requested span and returns its size, so
            // every read comes back full.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Paces each read at about 20 ms, so the 300 ms wait below covers several reads.
                Thread.sleep(20)
                // Samples alternate ±3277, about 0.1 of the 32 768 full scale, so the RMS is 3277
                // and the level is −20 dBFS.
                for (i in offsetInShorts until offsetInShorts + sizeInShorts) audioData[i] = if (i % 2 == 0) 3277 else -3277
                return sizeInShorts
            }
        })
        val controller = Robolectric.buildActivity(SoundMeterActivity::class.java).setup()
        val activity = controller.get()
        // The sleep gives the paced reads time to run before idle() and the checks.
        Thread.sleep(300)
        idle()
        val root = activity.window.decorView
        // A steady tone does not vary, so all three values match.
        assertEquals("70 dB", root.valueOf(activity.getString(R.string.cm_minimum)))
        assertEquals("70 dB", root.valueOf(activity.getString(R.string.cm_average)))
        assertEquals("70 dB", root.valueOf(activity.getString(R.string.cm_maximum)))
        // Pauses the activity before quiet() clears the shared source.
        controller.pause()
    }

    @Test
    fun withoutThePermissionTheScreenAsksForIt() {
        // The microphone is present, but RECORD_AUDIO is not granted.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val activity = Robolectric.buildActivity(SoundMeterActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.findText(activity.getString(R.string.sm_perm_title)) != null)
        root.tap(activity.getString(R.string.cm_grant_mic))
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
