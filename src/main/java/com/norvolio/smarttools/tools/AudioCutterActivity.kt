/*
 * Lets the user pick an audio file, choose a start and end second by dragging a trim view or
 * typing into two fields, preview that span, and export it as an AAC clip in the cache directory
 * to play or share. The picker result reads the duration, then renderEditor builds the editor,
 * where the trim view, range label and fields update each other through callbacks. Export goes
 * through a Media3 Transformer, and its completion callback swaps the editor for the result
 * screen. The preview player and the exported-clip player are held in separate fields, each
 * stopped and released before reuse and on destroy.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.AudioTrimView
import java.io.File
import java.util.Locale
import kotlin.math.min

class AudioCutterActivity : BaseToolActivity() {
    private val previewHandler = Handler(Looper.getMainLooper())
    private var source: Uri? = null
    private var exported: File? = null
    private var clipPlayer: MediaPlayer? = null
    private var previewPlayer: MediaPlayer? = null
    /**
     * Stays at 30 seconds whenever the picked file has no duration metadata or reading it throws.
     */
    private var durationSec = 30f
    private lateinit var trimView: AudioTrimView
    private lateinit var rangeLabel: TextView

    private val picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        source = uri
        if (uri != null) {
            durationSec = runCatching {
                val r = MediaMetadataRetriever()
                // The metadata value is milliseconds as text, so a missing key gives 30000 ms,
                // which becomes 30 s. The retriever is released in finally even when parsing
                // throws.
                try { r.setDataSource(this, uri); (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toFloat() ?: 30_000f) / 1000f } finally { r.release() }
            }.getOrDefault(30f)
            renderEditor(); toast(getString(R.string.audio_selected))
        }
    }

    override val toolTitle: String get() = getString(R.string.tool_audio_cutter)
    override fun buildContent() { renderChooser() }

    private fun renderChooser() {
        content.removeAllViews()
        addIntro()
        addPrimaryButton(getString(R.string.action_choose_audio)).setOnClickListener { picker.launch("audio/*") }
    }

    private fun addIntro() = addInfoCard(R.drawable.ic_tool_voice_recorder, getString(R.string.audio_trim_intro), R.color.st_accent, 0)

    private fun renderEditor() {
        content.removeAllViews()
        addIntro()
        val start = addField(getString(R.string.label_start), "0", getString(R.string.unit_seconds))
        // The starting end is capped at 30 seconds or the clip length, whichever is shorter. A
        // 12.4 s file gives "12.4".
        val end = addField(getString(R.string.label_end), formatNumber(min(30f, durationSec)), getString(R.string.unit_seconds))
        sectionLabel(getString(R.string.section_trim_preview).uppercase(Locale.ROOT))
        rangeLabel = TextView(this).apply { text = formatRange(0f, min(30f, durationSec)); setTextColor(colorInt(R.color.st_accent)); textSize = 18f; setPadding(0, 0, 0, dp(8)) }
        content.addView(rangeLabel)
        trimView = AudioTrimView(this).apply {
            setRange(this@AudioCutterActivity.durationSec, 0f, min(30f, this@AudioCutterActivity.durationSec))
            onRangeChanged = { s, e -> rangeLabel.text = formatRange(s, e) }
            // Dragging only refreshes the label, and the fields are rewritten to one decimal when
            // the drag is committed.
            onRangeCommitted = { s, e -> start.set(formatNumber(s)); end.set(formatNumber(e)) }
        }
        content.addView(trimView, LinearLayout.LayoutParams(-1, dp(160)))
        // Any edit re-parses both fields; syncFields ignores pairs that fail to parse or are not
        // increasing.
        start.onChange { syncFields(start.value()?.toFloat(), end.value()?.toFloat()) }
        end.onChange { syncFields(start.value()?.toFloat(), end.value()?.toFloat()) }
        addSecondaryButton(getString(R.string.action_play_trim_preview)) { playTrimPreview() }
        addSecondaryButton(getString(R.string.action_stop_preview)) { stopTrimPreview() }
        addPrimaryButton(getString(R.string.action_export_trimmed_clip)).setOnClickListener {
            val uri = source ?: return@setOnClickListener toast(getString(R.string.error_choose_audio_first))
            // Seconds go to microseconds here and to milliseconds below. 2.5 s becomes 2,500,000
            // and then 2500 ms. An empty field counts as 0 for start and 30 for end.
            val s = ((start.value() ?: 0.0) * 1_000_000).toLong()
            val e = ((end.value() ?: 30.0) * 1_000_000).toLong()
            if (e <= s) { toast(getString(R.string.error_end_after_start)); return@setOnClickListener }
            exportTrim(uri, s / 1000, e / 1000)
        }
    }

    /**
     * Keeps the trim view's own duration and moves only the handles.
     */
    private fun syncFields(start: Float?, end: Float?) { if (start != null && end != null && end > start) { trimView.setRange(trimView.durationSec, start, end); rangeLabel.text = formatRange(start, end) } }

    private fun exportTrim(uri: Uri, startMs: Long, endMs: Long) {
        // The fixed name means each export overwrites the previous clip.
        val out = File(cacheDir, "smart_tools_clip.m4a")
        val item = MediaItem.Builder().setUri(uri).setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startMs).setEndPositionMs(endMs).build()).build()
        val edited = EditedMediaItem.Builder(item).build()
        val transformer = Transformer.Builder(this).setAudioMimeType(MimeTypes.AUDIO_AAC)
            .addListener(object : Transformer.Listener {
                // The shown length comes from the requested span, not from the file. 2500 to 7500
                // ms shows 5.0 s.
                override fun onCompleted(composition: Composition, result: ExportResult) { exported = out; showExport(out, (endMs - startMs) / 1000f) }
                override fun onError(composition: Composition, result: ExportResult, exception: ExportException) { toast(getString(R.string.error_export_audio)) }
            }).build()
        // The editor stays visible while exporting until the completion callback replaces it.
        addStatusChip(getString(R.string.status_exporting_audio), R.color.st_accent, R.drawable.ic_tool_voice_recorder, 12)
        transformer.start(edited, out.path)
    }

    private fun showExport(file: File, duration: Float) {
        // Both players are stopped before the views that control them are removed.
        stopTrimPreview(); stopExportedClip(); content.removeAllViews(); sectionLabel(getString(R.string.section_exported_audio).uppercase(Locale.ROOT))
        // Size is in whole KiB using integer division. 81,000 bytes shows as 79.
        addCard(8).row(getString(R.string.label_trimmed_clip), getString(R.string.audio_clip_details, formatRange(0f, duration), file.length() / 1024), BaseToolActivity.Emphasis.GOOD)
        addSecondaryButton(getString(R.string.action_play_exported_clip)) { playExportedClip(file) }
        addSecondaryButton(getString(R.string.action_stop_exported_clip)) { stopExportedClip() }
        addPrimaryButton(getString(R.string.action_share_exported_clip)).setOnClickListener { share(file) }
    }

    /**
     * Minutes and seconds are truncated, so 75.9 s prints as 01:15.
     */
    private fun formatRange(start: Float, end: Float): String =
        String.format(Locale.US, "%02d:%02d – %02d:%02d", (start / 60).toInt(), (start % 60).toInt(), (end / 60).toInt(), (end % 60).toInt())

    /**
     * Locale.US keeps a dot as the decimal separator, which the field parsing with toFloat
     * expects.
     */
    private fun formatNumber(value: Float): String = String.format(Locale.US, "%.1f", value)

    private fun playExportedClip(file: File) {
        stopExportedClip()
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val player = MediaPlayer.create(this, uri)
        if (player == null) { toast(getString(R.string.error_play_exported_clip)); return }
        // On completion the player releases itself through stopExportedClip.
        clipPlayer = player.apply { setOnCompletionListener { stopExportedClip() }; start() }
    }

    private fun playTrimPreview() {
        val uri = source ?: return toast(getString(R.string.error_choose_audio_first))
        stopTrimPreview()
        val player = MediaPlayer.create(this, uri) ?: return toast(getString(R.string.error_preview_audio))
        previewPlayer = player
        // endMs is taken once, so moving the handles during playback does not change where the
        // preview stops.
        player.seekTo((trimView.startSec * 1000f).toInt()); trimView.setPlayhead(trimView.startSec); player.start()
        val endMs = (trimView.endSec * 1000f).toInt()
        // Moves the playhead along until playback stops or reaches the trim end.
        val tick = object : Runnable { override fun run() {
            val p = previewPlayer ?: return
            if (!p.isPlaying || p.currentPosition >= endMs) { stopTrimPreview(); return }
            trimView.setPlayhead(p.currentPosition / 1000f)
            // Reposting every 16 ms gives roughly 60 playhead updates per second.
            previewHandler.postDelayed(this, 16)
        } }
        previewHandler.post(tick)
    }

    private fun stopTrimPreview() {
        // A null token removes every pending tick, ending the playhead loop.
        previewHandler.removeCallbacksAndMessages(null)
        // Stop is wrapped so that a player in a state that rejects stop is still released.
        runCatching { previewPlayer?.stop() }
        previewPlayer?.release(); previewPlayer = null
        // The guard covers calls from onDestroy made before the editor was ever built.
        if (::trimView.isInitialized) trimView.setPlayhead(null)
    }

    private fun stopExportedClip() { runCatching { clipPlayer?.stop() }; clipPlayer?.release(); clipPlayer = null }
    private fun share(file: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // The read grant lets the receiving app open the FileProvider uri.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "audio/mp4"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }, getString(R.string.share_audio_clip)))
    }
    /**
     * Releases the preview through stopTrimPreview so pending ticks are cancelled as well.
     */
    override fun onDestroy() { stopTrimPreview(); clipPlayer?.release(); super.onDestroy() }
}
