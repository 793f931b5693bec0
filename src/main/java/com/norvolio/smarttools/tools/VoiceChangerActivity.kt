/*
 * Lets the user pick an audio recording, preview it at one of three speed and pitch presets
 * through MediaPlayer, and export the chosen preset with Media3 Transformer to an AAC file that is
 * then offered to a share chooser. The picker result stores the source URI and reads its duration
 * once, then rebuilds the screen, which switches from an intro layout to a preview layout once a
 * source exists. The effect selector, preview playback and export share the selectedEffect index
 * and the speed factor, which is always applied as both speed and pitch. Preview progress is
 * polled on the main-thread handler every 50 ms, and stopVoicePreview cancels that loop and
 * releases the player before every new playback and on destroy.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import java.io.File
import java.util.Locale

class VoiceChangerActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.tool_voice_changer)

    private var source: Uri? = null
    /**
     * Factor used as both speed and pitch; it must stay matched to selectedEffect, so the defaults
     * pair index 1 (Normal) with 1f.
     */
    private var speed = 1f
    private var player: MediaPlayer? = null
    /**
     * Index into the Deep, Normal and Chipmunk lists used by the selector and by export.
     */
    private var selectedEffect = 1
    private var playbackBar: SeekBar? = null
    private var playbackTime: TextView? = null
    private var sourceDurationMs: Int = 0
    private val playbackHandler = Handler(Looper.getMainLooper())
    /**
     * Set while the user drags the seek bar so the polling loop does not move the thumb under
     * their finger.
     */
    private var isSeekingPreview = false

    private val picker: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        source = uri
        if (uri != null) {
            // Duration is read before rendering because the preview card and time labels format
            // it.
            sourceDurationMs = readDuration(uri)
            renderVoiceScreen()
            // Posted so the scroll runs after the rebuilt views are laid out.
            binding.scroll.post { binding.scroll.scrollTo(0, 0) }
            toast(getString(R.string.audio_selected))
        }
    }

    override fun buildContent() {
        renderVoiceScreen()
    }

    private fun renderVoiceScreen() {
        content.removeAllViews()
        if (source == null) {
            addInfoCard(R.drawable.ic_tool_voice_recorder, getString(R.string.voice_changer_intro), R.color.st_accent, 0)
            addEffectSelector()
            addPrimaryButton(getString(R.string.action_choose_recording)).setOnClickListener { picker.launch("audio/*") }
            return
        }
        addInfoCard(R.drawable.ic_tool_voice_recorder, getString(R.string.voice_audio_ready), R.color.st_good, 0)
        addSelectedAudioPreview()
        sectionLabel(getString(R.string.section_voice_effect).uppercase())
        addEffectSelector()
        addPrimaryButton(getString(R.string.action_preview_effect)).setOnClickListener { play() }
        addSecondaryButton(getString(R.string.action_stop_preview)) { stopVoicePreview() }
        addSecondaryButton(getString(R.string.action_export_share_effect)) { exportSelectedEffect() }
    }

    private fun addEffectSelector() {
        addSegmented(listOf(getString(R.string.effect_deep), getString(R.string.effect_normal), getString(R.string.effect_chipmunk)), selectedEffect)
            .onChange { index ->
                if (index != selectedEffect) {
                    // Captured before stopVoicePreview releases the player, so a running preview
                    // restarts with the new preset.
                    val shouldContinuePlaying = player?.isPlaying == true
                    stopVoicePreview()
                    selectedEffect = index
                    // For example index 0 gives 0.78, which plays slower and lower.
                    speed = listOf(0.78f, 1f, 1.28f)[index]
                    if (shouldContinuePlaying) play()
                }
            }
    }

    private fun addSelectedAudioPreview() {
        sectionLabel(getString(R.string.section_selected_audio_preview).uppercase())
        val card = addCard(8)
        // Falls back to a string resource when the URI has no usable last path segment.
        val displayName = source?.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: getString(R.string.selected_recording)
        card.row(displayName, formatPlaybackTime(sourceDurationMs), Emphasis.ACCENT)
        val playerView = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val seekBar = SeekBar(this).apply {
            // Progress is in thousandths of the duration; 500 on a 90000 ms clip maps to 45000 ms,
            // shown as 00:45.
            max = 1000
            progress = 0
            contentDescription = getString(R.string.cd_audio_playback_progress)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Multiplies as Long so long clips cannot overflow Int before the division.
                    if (fromUser) playbackTime?.text = "${formatPlaybackTime((progress.toLong() * sourceDurationMs / 1000).toInt())} / ${formatPlaybackTime(sourceDurationMs)}"
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) { isSeekingPreview = true }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Seeks with the player's own duration; with no player the drag only changes
                    // the label until the next stop resets it.
                    player?.let { mediaPlayer -> mediaPlayer.seekTo((seekBar.progress.toLong() * mediaPlayer.duration / 1000).toInt()) }
                    isSeekingPreview = false
                }
            })
        }
        playbackBar = seekBar
        val timeLabel = TextView(this).apply {
            text = "00:00 / ${formatPlaybackTime(sourceDurationMs)}"
            textSize = 13f
            setTextColor(colorInt(R.color.st_sub))
            setPadding(0, dp(8), 0, 0)
        }
        playbackTime = timeLabel
        playerView.addView(seekBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        playerView.addView(timeLabel)
        card.custom(playerView, 14, 14)
    }

    private fun play() {
        val uri = source ?: run { toast(getString(R.string.error_choose_recording_first)); return }
        // Keeps a single player alive and clears any pending progress callback.
        stopVoicePreview()
        // create returns an already prepared player, or null if the URI cannot be played.
        val playerForPreview = MediaPlayer.create(this, uri) ?: run { toast(getString(R.string.error_play_audio)); return }
        // Same factor for speed and pitch, so slower also means deeper.
        playerForPreview.playbackParams = playerForPreview.playbackParams.setSpeed(speed).setPitch(speed)
        // Resets the bar and label when the clip ends.
        playerForPreview.setOnCompletionListener { stopVoicePreview() }
        playerForPreview.start()
        player = playerForPreview
        updatePlaybackProgress()
    }

    private fun stopVoicePreview() {
        // A null token removes every pending callback and message on this handler.
        playbackHandler.removeCallbacksAndMessages(null)
        isSeekingPreview = false
        // stop can throw in some player states; catching it still lets release run.
        runCatching { player?.stop() }
        player?.release()
        player = null
        playbackBar?.progress = 0
        playbackTime?.text = "00:00 / ${formatPlaybackTime(sourceDurationMs)}"
    }

    private fun updatePlaybackProgress() {
        val activePlayer = player ?: return
        // The loop ends on its own once playback stops, since no further callback is posted.
        if (!activePlayer.isPlaying) return
        // Clamped to 1 to avoid dividing by zero; 30000 ms of 120000 ms gives progress 250.
        val duration = activePlayer.duration.coerceAtLeast(1)
        val current = activePlayer.currentPosition.coerceAtLeast(0)
        if (!isSeekingPreview) playbackBar?.progress = (current.toLong() * 1000 / duration).coerceIn(0L, 1000L).toInt()
        playbackTime?.text = "${formatPlaybackTime(current)} / ${formatPlaybackTime(duration)}"
        playbackHandler.postDelayed({ updatePlaybackProgress() }, 50)
    }

    private fun formatPlaybackTime(milliseconds: Int): String {
        // 125400 ms becomes 125 s, which formats as 02:05; Locale.US keeps the digits ASCII.
        val seconds = milliseconds.coerceAtLeast(0) / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        return String.format(Locale.US, "%02d:%02d", minutes, remainingSeconds)
    }

    /**
     * Any failure, such as an unreadable URI or a missing or non-numeric duration key, yields 0.
     */
    private fun readDuration(uri: Uri): Int = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(this, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt() ?: 0
        } finally {
            retriever.release()
        }
    }.getOrDefault(0)

    private fun exportSelectedEffect() {
        val uri = source ?: return
        val effectName = listOf(getString(R.string.effect_deep), getString(R.string.effect_normal), getString(R.string.effect_chipmunk))[selectedEffect]
        val slug = listOf("deep", "normal", "chipmunk")[selectedEffect]
        // One fixed name per preset in cacheDir, so exporting the same preset again overwrites the
        // previous file.
        val output = File(cacheDir, "smart_tools_${slug}_voice.m4a")
        // Uses the same speed and pitch as the preview so the exported file sounds like what was
        // heard.
        val audioProcessor = SonicAudioProcessor().apply {
            setSpeed(speed)
            setPitch(speed)
        }
        // Effects takes audio processors first and video effects second; the video list is empty.
        val media3Item = EditedMediaItem.Builder(MediaItem.fromUri(uri))
            .setEffects(Effects(listOf(audioProcessor), emptyList()))
            .build()
        val transformer = Transformer.Builder(this)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .addListener(object : Transformer.Listener {
                // Only a successful export reaches the share sheet; errors just show a toast.
                override fun onCompleted(composition: Composition, exportResult: ExportResult) = shareEffect(output)
                override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) = toast(getString(R.string.error_export_voice_effect))
            })
            .build()
        addStatusChip(getString(R.string.status_creating_voice, effectName), R.color.st_accent, R.drawable.ic_tool_voice_recorder, 12)
        // start returns at once and the listener reports the outcome, so the status chip is added
        // beforehand.
        transformer.start(media3Item, output.path)
    }

    private fun shareEffect(file: File) {
        // The authority is the package name plus .fileprovider; getUriForFile throws if no
        // provider with that authority covers the file.
        val shareUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "audio/mp4"
            putExtra(Intent.EXTRA_STREAM, shareUri)
            // Lets the chosen app read the content URI without broader storage access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, getString(R.string.share_voice_effect)))
    }

    override fun onDestroy() {
        // Releases the player and stops the polling loop so no callback runs against a destroyed
        // activity.
        stopVoicePreview()
        super.onDestroy()
    }
}
