/*
 * Tests VoiceRecorderActivity with a MediaRecorder shadow that writes bytes on stop, so a finished
 * recording leaves a real non-empty file. setUp resets share folders and reports a microphone
 * before each test, and a test may turn that feature off again. The tests cover the record, list,
 * share and delete cycle, the no-microphone message, and the path from a denied permission to the
 * app's settings screen.
 */
package com.norvolio.smarttools.media

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.fp.forgetFileProviderFolders
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.VoiceRecorderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The device's recorder for these tests: Robolectric's MediaRecorder keeps only its state, so on
 * stop this one writes the output file, as the device's does with the sound it heard.
 */
@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        // The parent stop runs first to keep its state handling; then 4096 bytes of a repeating
        // pattern go to outputPath, the path the activity set.
        super.stop()
        File(outputPath).writeBytes(ByteArray(4096) { (it % 251).toByte() })
    }
}

/** Recording the microphone, finding the recording in the list, sharing and deleting it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaRecorder::class])
class VoiceRecorderActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        forgetFileProviderFolders()
        // Marks a microphone as present; the no-microphone test sets it back to false after this
        // runs.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
    }

    @Test
    fun aRecordingIsMadeListedSharedAndDeleted() {
        // Granted before the activity is built, so the permission is already held when record is
        // tapped.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(VoiceRecorderActivity::class.java).setup().get()
        val root = activity.window.decorView
        // There are no recordings yet, so the empty text shows.
        assertTrue(root.shows(activity.getString(R.string.vr_empty)))

        root.tap(activity.getString(R.string.vr_record))
        root.tap(activity.getString(R.string.vr_stop))
        // The row shows the name without its extension, so .m4a is added to find the file.
        val name = root.descendants().filterIsInstance<android.widget.TextView>().single { it.text.startsWith("Recording_") }.text.toString()
        // The file lies in filesDir/recordings and is non-empty because the shadow's stop wrote
        // it.
        assertTrue(File(File(activity.filesDir, "recordings"), "$name.m4a").length() > 0)

        root.descendants().single { it.contentDescription == activity.getString(R.string.vr_share) }.performClick()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The stream is a FileProvider content URI under the package's .fileprovider authority,
        // with recordings as the path and then the file name.
        assertEquals("content://${activity.packageName}.fileprovider/recordings/$name.m4a",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())

        root.descendants().single { it.contentDescription == activity.getString(R.string.vr_delete) }.performClick()
        assertEquals(activity.getString(R.string.vr_deleted), ShadowToast.getTextOfLatestToast())
        // Deleting the only recording brings back the empty text.
        assertTrue(root.shows(activity.getString(R.string.vr_empty)))
    }

    @Test
    fun withoutAMicrophoneTheRecorderSaysSo() {
        // Overrides the true value set in setUp, for this test alone.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false)
        val activity = Robolectric.buildActivity(VoiceRecorderActivity::class.java).setup().get()
        // Title and message are expected in one text, joined by a line break.
        assertTrue(activity.window.decorView.shows(activity.getString(R.string.vr_no_mic_title) + "\n" + activity.getString(R.string.vr_no_mic_msg)))
    }

    @Test
    fun aDeniedMicrophoneLeadsToTheAppSettings() {
        // No permission is granted here, so the grant button is offered.
        val activity = Robolectric.buildActivity(VoiceRecorderActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.cm_grant_mic))
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric does not answer the request by itself, so a denial is recorded and the
        // result is delivered by hand with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        root.tap(activity.getString(R.string.cm_open_settings))
        // Open settings starts the app details screen in system settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
