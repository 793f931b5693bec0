/*
 * Lets the user pick an image, then either re-encodes it as a JPEG (scaled down or at full size)
 * with a comparison and a share button, or lists its dominant colours. The picker result goes
 * through pick into process, which decodes the bitmap once and branches on the mode that a
 * subclass supplies. exportJpeg writes into the cache directory and adds views below the existing
 * content, while showPalette clears the content and rebuilds it around dominantColours.
 * selectedUri and maxWidth are shared state: the first lets previews reopen the picked image, the
 * second is read only when resizing.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Subclasses only choose mode; picking, decoding, export and palette layout are all shared here.
 */
abstract class ImageUtilityActivity : BaseToolActivity() {
    /**
     * COMPRESS and STRIP_METADATA both go to exportJpeg and differ only in resizing, JPEG quality
     * and file name, while PALETTE goes to showPalette.
     */
    enum class Mode { COMPRESS, STRIP_METADATA, PALETTE }

    protected abstract val mode: Mode
    /**
     * Stays null until the picker returns an image, so the tap handlers that reopen the original
     * do nothing before that.
     */
    private var selectedUri: Uri? = null
    private var maxWidth = 1920
    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity starts; a cancelled pick delivers null and is ignored.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedUri = uri
            process(uri)
        }
    }

    override fun buildContent() {
        addInfoCard(
            R.drawable.ic_tool_color_detector,
            when (mode) {
                Mode.COMPRESS -> getString(R.string.image_compress_intro)
                Mode.STRIP_METADATA -> getString(R.string.image_metadata_intro)
                Mode.PALETTE -> getString(R.string.palette_choose_intro)
            },
            R.color.st_accent,
            0,
        )
        if (mode == Mode.COMPRESS) {
            val field = addField(getString(R.string.label_maximum_width), "1920", "px", numeric = true)
            field.edit.setText(maxWidth.toString())
            // When value() yields null the width falls back to 1920; other numbers are clamped, so
            // 100 becomes 320 and 5000 becomes 4096.
            field.onChange { maxWidth = field.value()?.toInt()?.coerceIn(320, 4096) ?: 1920 }
        }
        addPrimaryButton(getString(R.string.action_choose_image)).setOnClickListener { pick.launch("image/*") }
    }

    private fun process(uri: Uri) {
        // A null stream, an undecodable image (decodeStream returns null) and any exception thrown
        // while opening all end at the same error toast.
        val source = try {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        if (source == null) {
            toast(getString(R.string.error_open_image))
            return
        }
        when (mode) {
            Mode.COMPRESS -> exportJpeg(source, resize = true)
            Mode.STRIP_METADATA -> exportJpeg(source, resize = false)
            Mode.PALETTE -> showPalette(source)
        }
    }

    private fun exportJpeg(source: Bitmap, resize: Boolean) {
        // Only images wider than maxWidth are scaled, keeping the aspect ratio: 4000x3000 with
        // 1920 gives height 3000 * 0.48 = 1440, and coerceAtLeast stops a very wide 10000x2 image
        // from rounding to height 0.
        val bitmap = if (resize && source.width > maxWidth) {
            val height = (source.height * (maxWidth.toFloat() / source.width)).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(source, maxWidth, height, true)
        } else source
        // Fixed names mean each export overwrites the previous file of the same mode.
        val output = File(cacheDir, if (resize) "smart_tools_compressed.jpg" else "smart_tools_clean.jpg")
        // The JPEG is encoded from the decoded pixels alone, at quality 82 when compressing and 95
        // for the clean copy.
        FileOutputStream(output).use { bitmap.compress(Bitmap.CompressFormat.JPEG, if (resize) 82 else 95, it) }
        // Size is shown in whole KiB by integer division, so a 1500-byte file reports 1.
        addStatusChip(getString(R.string.status_image_ready, output.length() / 1024), R.color.st_good, R.drawable.ic_check, 14)
        if (mode == Mode.COMPRESS || mode == Mode.STRIP_METADATA) showComparison(source, output)
        // Nothing is cleared first, so every further export appends another chip, comparison and
        // share button below the earlier ones.
        addPrimaryButton(getString(if (mode == Mode.COMPRESS) R.string.action_share_compressed_image else R.string.action_share_clean_image)).setOnClickListener {
            shareImage(output)
        }
    }

    private fun shareImage(output: File) {
        // getUriForFile throws IllegalArgumentException if no provider with this authority covers
        // the cache file.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", output)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The grant lets the app chosen in the chooser read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, getString(R.string.share_image)))
    }

    private fun showComparison(original: Bitmap, output: File) {
        // Decoding the written file makes the after card show the JPEG as it was actually encoded.
        val compressed = BitmapFactory.decodeFile(output.path)
        val originalUri = selectedUri
        // A nanoTime-stamped copy gives the fullscreen preview its own file, so a later export
        // that rewrites the fixed-name output cannot change what this card opens.
        val previewFile = output.copyTo(File(cacheDir, "preview_${System.nanoTime()}_${output.name}"), overwrite = true)
        sectionLabel(getString(if (mode == Mode.STRIP_METADATA) R.string.section_original_clean_copy else R.string.section_before_after).uppercase(Locale.ROOT))
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val beforeTitle = getString(if (mode == Mode.STRIP_METADATA) R.string.label_original else R.string.label_before)
        val afterTitle = getString(if (mode == Mode.STRIP_METADATA) R.string.label_clean_copy else R.string.label_after)
        row.addView(previewCard(beforeTitle, original) {
            originalUri?.let(::openFullscreen)
        }, LinearLayout.LayoutParams(0, dp(150), 1f).apply { marginEnd = dp(6) })
        row.addView(previewCard(afterTitle, compressed) {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", previewFile)
            openFullscreen(uri)
        }, LinearLayout.LayoutParams(0, dp(150), 1f).apply { marginStart = dp(6) })
        content.addView(row, LinearLayout.LayoutParams(-1, dp(150)).apply { topMargin = dp(8) })
    }

    /**
     * The image gets weight 1 with height 0, so it fills whatever the 28dp caption leaves of the
     * card's height.
     */
    private fun previewCard(title: String, bitmap: Bitmap, action: () -> Unit): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), dp(6), dp(6), dp(6))
            setBackgroundResource(R.drawable.bg_field)
            isClickable = true
            setOnClickListener { action() }
            addView(ImageView(this@ImageUtilityActivity).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = getString(R.string.cd_label_image_preview, title)
            }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(TextView(this@ImageUtilityActivity).apply {
                text = getString(R.string.image_preview_label, title)
                setTextColor(colorInt(R.color.st_text))
                textSize = 12f
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(-1, dp(28)))
        }
    }

    /**
     * The read grant lets the preview activity open content URIs from the picker or the
     * FileProvider.
     */
    private fun openFullscreen(uri: Uri) {
        startActivity(Intent(this, FullscreenImagePreviewActivity::class.java)
            .setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun showPalette(bitmap: Bitmap) {
        // Removes the intro card and pick button too, so the palette screen is rebuilt from
        // scratch on every pick.
        content.removeAllViews()
        val colours = dominantColours(bitmap)
        addInfoCard(R.drawable.ic_tool_color_detector, getString(R.string.palette_results_intro), R.color.st_accent, 0)

        sectionLabel(getString(R.string.section_image_preview).uppercase(Locale.ROOT))
        val preview = FrameLayout(this).apply {
            setBackgroundResource(R.drawable.bg_field)
            clipToOutline = true
            isClickable = true
            contentDescription = getString(R.string.cd_selected_image_preview)
            setOnClickListener { selectedUri?.let(::openFullscreen) }
        }
        preview.addView(ImageView(this).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = null
        }, FrameLayout.LayoutParams(-1, -1))

        // Six slots match the at most six colours dominantColours returns, so
        // markerGravities[index] stays in range.
        val markerGravities = intArrayOf(
            Gravity.TOP or Gravity.START,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            Gravity.TOP or Gravity.END,
            Gravity.BOTTOM or Gravity.START,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            Gravity.BOTTOM or Gravity.END,
        )
        colours.forEachIndexed { index, colour ->
            val marker = paletteMarker(index + 1, colour)
            val params = FrameLayout.LayoutParams(dp(30), dp(30), markerGravities[index]).apply {
                // Each test requires all bits of the flag because START and END share bits, as do
                // TOP and BOTTOM, so a plain nonzero check would match both sides.
                if (markerGravities[index] and Gravity.START == Gravity.START) leftMargin = dp(12)
                if (markerGravities[index] and Gravity.END == Gravity.END) rightMargin = dp(12)
                if (markerGravities[index] and Gravity.TOP == Gravity.TOP) topMargin = dp(12)
                if (markerGravities[index] and Gravity.BOTTOM == Gravity.BOTTOM) bottomMargin = dp(12)
            }
            preview.addView(marker, params)
        }
        content.addView(preview, LinearLayout.LayoutParams(-1, dp(190)).apply { topMargin = dp(8) })
        content.addView(TextView(this).apply {
            text = getString(R.string.palette_preview_help)
            textSize = 13f
            setTextColor(colorInt(R.color.st_sub))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        sectionLabel(getString(R.string.section_colour_palette).uppercase(Locale.ROOT))
        colours.forEachIndexed { index, colour ->
            val hex = String.format("#%06X", 0xFFFFFF and colour)
            val row = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(12), dp(10), dp(12))
                setBackgroundResource(R.drawable.bg_field)
                isClickable = true
                contentDescription = getString(R.string.cd_copy_colour, hex)
                // Tapping the row and tapping the copy icon do the same thing.
                setOnClickListener { copyColour(hex) }
            }
            row.addView(paletteMarker(index + 1, colour), LinearLayout.LayoutParams(dp(30), dp(30)).apply {
                marginEnd = dp(10)
            })
            row.addView(TextView(this).apply {
                setBackgroundColor(colour)
                text = ""
            }, LinearLayout.LayoutParams(dp(42), dp(42)).apply { marginEnd = dp(14) })
            row.addView(TextView(this).apply {
                text = hex
                textSize = 17f
                setTextColor(colorInt(R.color.st_text))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(ImageView(this).apply {
                setImageResource(R.drawable.ic_copy)
                setColorFilter(colorInt(R.color.st_accent))
                setPadding(dp(10), dp(10), dp(10), dp(10))
                contentDescription = getString(R.string.action_copy_colour, hex)
                isClickable = true
                setOnClickListener { copyColour(hex) }
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
            content.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
    }

    private fun paletteMarker(number: Int, colour: Int): TextView {
        return TextView(this).apply {
            text = number.toString()
            gravity = Gravity.CENTER
            textSize = 14f
            // The brightness test below weighs channels 299/587/114 out of 1000, so 150000 is an
            // average of 150; pure yellow scores 225930 and gets black text.
            typeface = Typeface.DEFAULT_BOLD
            // Dark text on light colours, white text on dark ones (perceived brightness)
            setTextColor(if (Color.red(colour) * 299 + Color.green(colour) * 587 + Color.blue(colour) * 114 > 150000) Color.BLACK else Color.WHITE)
            // The white outline and elevation keep the marker visible against the photo it sits
            // on.
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(colour)
                setStroke(dp(2), Color.WHITE)
            }
            elevation = dp(3).toFloat()
        }
    }

    /**
     * Copies the six-digit hex code and confirms it with a toast.
     */
    private fun copyColour(hex: String) {
        copyToClipboard(getString(R.string.clipboard_colour), hex)
        toast(getString(R.string.toast_copied_colour, hex))
    }

    /**
     * Sum of per-channel absolute differences, ranging from 0 to 765.
     */
    private fun distance(a: Int, b: Int) = abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b))

    private fun dominantColours(bitmap: Bitmap): List<Int> {
        val buckets = mutableMapOf<Int, Int>()
        // Sample roughly a 120x120 grid and count colours quantised to steps of 32 per channel
        val step = max(1, max(bitmap.width, bitmap.height) / 120)
        // A 4000x3000 image gives step 33, about 122x91 samples; any side up to 239 px gives step
        // 1, so every pixel is read.
        for (y in 0 until bitmap.height step step) {
            for (x in 0 until bitmap.width step step) {
                val colour = bitmap.getPixel(x, y)
                // Each channel is floored to a multiple of 32, for example 200 becomes 192,
                // leaving at most 512 buckets.
                val quantised = Color.rgb((Color.red(colour) / 32) * 32, (Color.green(colour) / 32) * 32, (Color.blue(colour) / 32) * 32)
                buckets[quantised] = (buckets[quantised] ?: 0) + 1
            }
        }
        // Most frequent first; drop colours too close to a more frequent one
        val ranked = buckets.entries.sortedByDescending { it.value }.map { it.key }
        // Each candidate is compared with every colour ranked above it, including ones already
        // dropped; the 72 cutoff drops a neighbour one step away in two channels (64) but keeps
        // one a step away in all three (96).
        return ranked.filterIndexed { index, candidate ->
            index == 0 || ranked.take(index).all { distance(it, candidate) > 72 }
        }.take(6)
    }
}
