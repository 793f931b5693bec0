/*
 * Lets the user pick one of five payload kinds, fill in the matching text fields, and turn them
 * into a QR image that can be saved or shared. render rebuilds the whole form whenever the type
 * chip changes, and it clears both the field map and the current bitmap. generate builds the
 * payload from those fields, encodes a 512-pixel image with ZXing, stores it in current, shows it
 * in qrImage and logs a history entry. The save and share buttons act only on current, so they
 * need a successful generate first.
 */
package com.norvolio.smarttools.tools

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.norvolio.smarttools.R
import com.norvolio.smarttools.fb.Analytics
import com.norvolio.smarttools.pd.QrSpec
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import java.io.File

class QrGeneratorActivity : BaseToolActivity() {
    override val toolTitle get() = getString(R.string.pd_qr_title)

    /**
     * Chip index, in the order text, URL, Wi-Fi, email, contact. Any other value makes payload
     * return null and makes the history label generic.
     */
    private var type = 0
    /**
     * Keys are short names set in render and read back in payload and historyLabel, so all three
     * must agree, e.g. "cemail" for the contact email.
     */
    private val fields = LinkedHashMap<String, BaseToolActivity.NumField>()
    private var qrImage: ImageView? = null
    /**
     * Null until generate succeeds, and reset on every render.
     */
    private var current: Bitmap? = null

    override fun buildContent() = render()

    /**
     * The bitmap takes the matrix's own width and height, which ZXing makes at least the requested
     * size. Pixels are written row by row at y*w+x. For w=512, module (3,2) lands at index
     * 2*512+3=1027.
     */
    private fun encode(data: String, size: Int): Bitmap {
        val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        val m = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size, hints)
        val w = m.width; val hgt = m.height
        val px = IntArray(w * hgt)
        for (y in 0 until hgt) for (x in 0 until w) px[y * w + x] = if (m.get(x, y)) Color.BLACK else Color.WHITE
        return Bitmap.createBitmap(w, hgt, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, hgt) }
    }

    private fun generate() {
        // payload returns null when the primary field is blank, so the user gets a toast and
        // nothing is encoded.
        val data = payload() ?: return toast(getString(R.string.pd_qr_fill_details))
        // Encoding errors, such as data too long for a QR code, become a toast and leave the
        // previous image in place.
        val bmp = runCatching { encode(data, 512) }.getOrElse { return toast(getString(R.string.pd_qr_cant_build)) }
        current = bmp
        qrImage?.setImageBitmap(bmp)
        // History is written only after an image has been built.
        logHistory(historyLabel(), getString(R.string.pd_qr_qrcode))
    }

    // Label is trimmed and clipped to 40 characters with an ellipsis.
    private fun historyLabel(): String = when (type) {
        // Examples: a 45-character text keeps its first 40 characters plus "…". Exactly 40
        // characters gets no ellipsis. Wi-Fi is labelled by its SSID, and a contact by name only.
        0 -> getString(R.string.pd_qr_history_item, getString(R.string.pd_qr_text), fields["text"]?.text().orEmpty().trim().take(40) + if ((fields["text"]?.text().orEmpty().trim().length) > 40) "…" else "")
        1 -> getString(R.string.pd_qr_history_item, getString(R.string.pd_qr_url_label), fields["url"]?.text().orEmpty().trim().take(40) + if ((fields["url"]?.text().orEmpty().trim().length) > 40) "…" else "")
        2 -> getString(R.string.pd_qr_history_item, getString(R.string.pd_qr_wifi), fields["ssid"]?.text().orEmpty().trim().take(40) + if ((fields["ssid"]?.text().orEmpty().trim().length) > 40) "…" else "")
        3 -> getString(R.string.pd_qr_history_item, getString(R.string.pd_qr_email), fields["email"]?.text().orEmpty().trim().take(40) + if ((fields["email"]?.text().orEmpty().trim().length) > 40) "…" else "")
        4 -> getString(R.string.pd_qr_history_item, getString(R.string.pd_qr_contact), fields["name"]?.text().orEmpty().trim().take(40) + if ((fields["name"]?.text().orEmpty().trim().length) > 40) "…" else "")
        else -> getString(R.string.pd_qr_qrcode)
    }

    private fun payload(): String? = when (type) {
        // Only the primary field must be non-blank. Secondary fields such as the password, phone
        // and contact email go through as empty strings when left empty.
        0 -> fields["text"]?.text()?.ifBlank { null }?.let(QrSpec::text)
        1 -> fields["url"]?.text()?.ifBlank { null }?.let(QrSpec::url)
        2 -> fields["ssid"]?.text()?.ifBlank { null }?.let { QrSpec.wifi(it, fields["pass"]?.text().orEmpty()) }
        3 -> fields["email"]?.text()?.ifBlank { null }?.let { QrSpec.email(it) }
        4 -> fields["name"]?.text()?.ifBlank { null }?.let { QrSpec.contact(it, fields["phone"]?.text().orEmpty(), fields["cemail"]?.text().orEmpty()) }
        else -> null
    }

    private fun render() {
        // Without clearing the map, keys from the previous type would survive and mix into the new
        // form.
        content.removeAllViews(); fields.clear(); current = null
        sectionLabel(getString(R.string.pd_qr_type))
        // Choosing a chip sets type and rebuilds everything, which discards any text already
        // typed.
        addChipRow(listOf(getString(R.string.pd_qr_text), getString(R.string.pd_qr_url_label), getString(R.string.pd_qr_wifi), getString(R.string.pd_qr_email), getString(R.string.pd_qr_contact)), type, 0).onChange { type = it; render() }

        when (type) {
            0 -> fields["text"] = addField(getString(R.string.pd_qr_text_label), getString(R.string.pd_qr_text_hint), numeric = false)
            1 -> fields["url"] = addField(getString(R.string.pd_qr_url_label), "https://example.com", numeric = false)
            2 -> { fields["ssid"] = addField(getString(R.string.pd_qr_network), "SSID", numeric = false); fields["pass"] = addField(getString(R.string.pd_qr_password), "", numeric = false) }
            3 -> fields["email"] = addField(getString(R.string.pd_qr_email_addr), "name@example.com", numeric = false)
            4 -> { fields["name"] = addField(getString(R.string.pd_qr_name), getString(R.string.pd_qr_full_name), numeric = false); fields["phone"] = addField(getString(R.string.pd_qr_phone), "+91…", numeric = false); fields["cemail"] = addField(getString(R.string.pd_qr_email), "name@example.com", numeric = false) }
        }

        // A fixed 250dp white card. FIT_CENTER scales the 512-pixel bitmap down inside the 16dp
        // padding.
        val card = MaterialCardView(this).apply { setCardBackgroundColor(Color.WHITE); radius = dp(this,16).toFloat(); cardElevation = 0f; strokeColor = colorInt(R.color.st_border); strokeWidth = dp(this,1) }
        qrImage = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(dp(this,16),dp(this,16),dp(this,16),dp(this,16)) }
        card.addView(qrImage, FrameLp())
        val box = LinearLayout(this).apply { gravity = Gravity.CENTER }
        box.addView(card, LinearLayout.LayoutParams(dp(this,250), dp(this,250)))
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        content.addView(box, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(this@QrGeneratorActivity,18) })

        addPrimaryButton(getString(R.string.pd_qr_generate)).setOnClickListener { generate() }
        // Both actions need a generated image; otherwise the user is told to generate one first.
        secondary(getString(R.string.pd_qr_save_png)) { current?.let { saveImage(it) } ?: toast(getString(R.string.pd_qr_gen_first)) }
        secondary(getString(R.string.pd_qr_share)) { current?.let { shareImage(it) } ?: toast(getString(R.string.pd_qr_gen_first)) }
    }
    private fun FrameLp() = FrameLayout.LayoutParams(-1, -1)

    /**
     * Appends a full-width button, 50dp tall with a 10dp top margin, below everything added so
     * far.
     */
    private fun secondary(label: String, onClick: () -> Unit) {
        content.addView(MaterialButton(this).apply {
            text = label; setAllCaps(false); textSize = 15f
            // Clearing the tint lets the field drawable show as it is, without Material's default
            // tint over it.
            setBackgroundResource(R.drawable.bg_field); backgroundTintList = null
            setTextColor(colorInt(R.color.st_accent))
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(-1, dp(this, 50)).apply { topMargin = dp(this@QrGeneratorActivity, 10) })
    }

    private fun saveImage(bmp: Bitmap) {
        // RELATIVE_PATH exists only from API 29, so older devices fall back to the share sheet
        // instead.
        if (Build.VERSION.SDK_INT < 29) { shareImage(bmp); return }
        val values = ContentValues().apply {
            // The timestamp in the name makes each save a separate gallery entry.
            put(MediaStore.Images.Media.DISPLAY_NAME, "QR_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return toast(getString(R.string.pd_qr_cant_save))
        // PNG is lossless, so the quality value 100 has no effect.
        runCatching { contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            .onSuccess { toast(getString(R.string.pd_qr_saved)); Analytics.action(this, toolTitle, "qr_saved") }
            .onFailure { toast(getString(R.string.pd_qr_cant_save)) }
    }

    private fun shareImage(bmp: Bitmap) {
        // A single fixed cache file, overwritten on every share.
        val file = File(cacheDir, "qr_share.png")
        runCatching { file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            .onFailure { return toast(getString(R.string.pd_qr_cant_share)) }
        // The authority string must match the FileProvider declared for this app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            // The read grant lets the chosen app open the content URI.
            type = "image/png"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, getString(R.string.pd_qr_share_chooser)))
    }
}
