package com.norvolio.smarttools.tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.norvolio.smarttools.R
import com.norvolio.smarttools.inv.BizLogo
import com.norvolio.smarttools.inv.BusinessProfile
import com.norvolio.smarttools.inv.InvoiceStore
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp

/**
 * Business Info: the name, address, phone and email printed at the head of every invoice, and
 * the logo beside them. A picked logo is cropped to a centred square; without one the PDF shows
 * the business's initials.
 */
class BusinessProfileActivity : BaseToolActivity() {

    private val pickLogo = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) useLogo(uri)
    }

    private lateinit var logoBox: FrameLayout
    private lateinit var nameField: NumField
    private lateinit var addressField: NumField
    private lateinit var phoneField: NumField
    private lateinit var emailField: NumField

    override val toolTitle: String get() = getString(R.string.inv_business_info)

    override fun buildContent() {
        val profile = InvoiceStore.profile(this)
        logoBox = FrameLayout(this)
        addCentered(logoBox, 8)
        addSecondaryButton(getString(R.string.inv_biz_pick_logo)) {
            pickLogo.launch(PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly).build())
        }
        addSecondaryButton(getString(R.string.inv_biz_remove_logo)) {
            BizLogo.delete(this)
            showLogo()
        }

        nameField = addField(getString(R.string.inv_biz_name), getString(R.string.inv_biz_name_hint), numeric = false, marginTop = 18)
        addressField = addField(getString(R.string.inv_biz_address), getString(R.string.inv_biz_address_hint), numeric = false, lines = 3)
        phoneField = addField(getString(R.string.inv_biz_phone), getString(R.string.inv_biz_phone_hint), numeric = false)
        emailField = addField(getString(R.string.inv_biz_email), getString(R.string.inv_biz_email_hint), numeric = false)
        nameField.set(profile.name)
        addressField.set(profile.address)
        phoneField.set(profile.phone)
        emailField.set(profile.email)
        // Initials follow the name as it is typed while there is no logo.
        nameField.onChange { showLogo() }
        showLogo()

        addPrimaryButton(getString(R.string.inv_biz_save)).setOnClickListener {
            InvoiceStore.saveProfile(this, BusinessProfile(nameField.text(), addressField.text(), phoneField.text(), emailField.text()))
            toast(getString(R.string.inv_biz_saved))
        }
    }

    /** The saved logo, or the name's initials on the accent colour. */
    private fun showLogo() {
        logoBox.removeAllViews()
        val size = dp(96)
        val logo = BizLogo.load(this, size)
        val view = if (logo != null) ImageView(this).apply {
            setImageBitmap(logo)
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = getString(R.string.inv_biz_logo)
        } else TextView(this).apply {
            text = initials(nameField.text())
            gravity = Gravity.CENTER
            textSize = 30f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(colorInt(R.color.st_on_accent))
            background = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(colorInt(R.color.st_accent))
            }
        }
        logoBox.addView(view, FrameLayout.LayoutParams(size, size))
    }

    private fun initials(name: String): String {
        val words = name.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return words.take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "—" }
    }

    /** Crops the picked image to its centred square, at most [LOGO_EDGE] px, and saves it. */
    private fun useLogo(uri: Uri) {
        val picked = runCatching { contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
        if (picked == null) { toast(getString(R.string.inv_biz_logo_failed)); return }
        val side = minOf(picked.width, picked.height)
        var square = Bitmap.createBitmap(picked, (picked.width - side) / 2, (picked.height - side) / 2, side, side)
        if (side > LOGO_EDGE) square = Bitmap.createScaledBitmap(square, LOGO_EDGE, LOGO_EDGE, true)
        if (BizLogo.saveBitmap(this, square) == null) toast(getString(R.string.inv_biz_logo_failed))
        showLogo()
    }

    private companion object {
        /** Big enough for the PDF's header at print size, small enough to load quickly. */
        const val LOGO_EDGE = 512
    }
}
