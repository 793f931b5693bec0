/*
 * Shows a live back-camera view that is brightened and recoloured, saves processed stills and
 * lists recent ones on a second tab. Every screen is rebuilt by render(), which picks the
 * no-camera, permission or ready state and then draws the Live or Adjust tab. Tab switches,
 * permission results and onResume on the Live tab all go back through it. Once the asynchronous
 * CameraX provider is ready, applyExposure, applyEffect and updateBadge push the slider, tint and
 * switch fields onto the camera and views. The capture path reuses buildMatrix and records each
 * saved URI in private preferences for the thumbnails.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.slider.Slider
import com.norvolio.smarttools.R
import com.norvolio.smarttools.pd.NvTint
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.startActivitySafely
import com.norvolio.smarttools.view.NightGridView
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import org.json.JSONArray

/**
 * Night vision tool.
 *
 *  • Live view: PreviewView + CameraX; gain and tint are applied as a
 *    ColorMatrix RenderEffect on API 31+, or as a translucent tint overlay
 *    below that.
 *  • Snapshot: captures the PreviewView bitmap, applies the current
 *    gain+tint ColorMatrix, compresses to JPEG and saves it to Pictures
 *    (MediaStore on API 29+, app-specific storage below).
 *  • The last 12 capture URIs are kept in preferences.
 *
 * States: no camera, permission needed (grant / settings), ready.
 */
class NightVisionActivity : BaseToolActivity() {

    /**
     * Its only key here, "caps", holds the capture list as a JSON array string; addCapture writes
     * it and loadCaptures reads it.
     */
    private val sp by lazy { getSharedPreferences("stp_nightvision", Context.MODE_PRIVATE) }

    private var tab = 0              // 0 Live, 1 Adjustments
    // Slider values, 0..100 %
    private var gainPct = 78
    /**
     * applyExposure maps this linearly onto the camera's compensation range; 55 on a -12..12 range
     * gives -12 + 24*55/100 = -12 + 13 = 1 with integer division.
     */
    private var exposurePct = 55
    /**
     * Chip index and tint are converted through NvTint's ordinal in both directions, so the chip
     * labels must stay in NvTint's entry order.
     */
    private var tint: NvTint = NvTint.GREEN

    /**
     * Kept in a field because every tab switch rebuilds all views; applyEffect reads it to show or
     * hide the grid overlay.
     */
    private var irGrid = true
    /**
     * Read only on API 31+, where applyEffect chains a small blur; the overlay fallback does not
     * use it.
     */
    private var noiseReduction = true

    /**
     * Kept so the camera can be unbound on tab switch, pause and destroy; set only after the
     * provider future completes.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Null until a bind succeeds; applyExposure returns early while it is null.
     */
    private var camera: Camera? = null
    private var previewView: PreviewView? = null
    /**
     * render() resets tintOverlay, gridOverlay and badge to null. Callbacks on the Adjust tab
     * reach them through safe calls and then do nothing, instead of touching detached views.
     */
    private var tintOverlay: View? = null
    private var gridOverlay: NightGridView? = null
    private var badge: TextView? = null
    /**
     * Set once the permission dialog has returned. It lives only in this field, so it starts false
     * again when the activity is recreated.
     */
    private var askedOnce = false

    /**
     * The granted flag is not read; render() checks the permission itself and moves to the ready
     * state or to the settings prompt.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        askedOnce = true
        render()
    }

    private enum class St { NO_CAM, PERM, READY }

    override val toolTitle: String get() = getString(R.string.pd_nv_title)
    override fun buildContent() = render()

    /**
     * FEATURE_CAMERA_ANY is true for any camera, not only a back one.
     */
    private fun hasCamera() = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    private fun hasPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Rebuilds the whole content area. States are tested in order, so a device without a camera
     * never reaches the permission prompt.
     */
    private fun render() {
        content.removeAllViews()
        badge = null; gridOverlay = null; tintOverlay = null
        val st = when {
            !hasCamera() -> St.NO_CAM
            !hasPermission() -> St.PERM
            else -> St.READY
        }
        when (st) {
            St.NO_CAM -> stateView(
                R.drawable.ic_tool_night_vision_camera,
                getString(R.string.pd_nv_no_cam),
                getString(R.string.pd_nv_no_cam_msg),
                null,
            ) {}
            St.PERM -> buildPermission()
            St.READY -> {
                // The listener compares against tab so that reselecting the current segment does
                // not rebuild the screen.
                addSegmented(listOf(getString(R.string.pd_nv_tab_live), getString(R.string.pd_nv_tab_adjust)), tab, 0)
                    .onChange { v ->
                        if (v != tab) {
                            tab = v
                            // Release the camera while on the Adjust tab; it is
                            // re-bound when the Live tab is rendered again.
                            if (tab == 1) try { cameraProvider?.unbindAll() } catch (_: Throwable) {}
                            // With tab 0 this reaches renderLive, which creates a new PreviewView
                            // and binds the camera again.
                            render()
                        }
                    }
                if (tab == 0) renderLive() else renderAdjust()
            }
        }
    }

    /* ── Permission states ── */
    private fun buildPermission() {
        // shouldShowRequestPermissionRationale is false both before any request and after a
        // permanent denial. askedOnce tells these apart, so denied is true only after the dialog
        // was answered and the system will no longer show it.
        val denied = askedOnce && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        stateView(
            R.drawable.ic_tool_night_vision_camera,
            getString(if (denied) R.string.pd_nv_perm_needed else R.string.pd_nv_perm_title),
            getString(R.string.pd_nv_perm_msg),
            getString(if (denied) R.string.pd_nv_open_settings else R.string.pd_nv_grant_cam),
        ) {
            // After a permanent denial the dialog cannot be launched, so the app details page is
            // opened. On return, onResume re-renders on the Live tab and picks up a grant made
            // there.
            if (denied) startActivitySafely(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            else permLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Draws the centred icon, title, message and optional button for the no-camera and permission
     * states. With btn null no button is added, so onClick is never called.
     */
    private fun stateView(icon: Int, title: String, msg: String, btn: String?, onClick: () -> Unit) {
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(48), dp(8), dp(8))
            addView(FrameLayout(context).apply {
                setBackgroundResource(R.drawable.bg_icon_chip)
                addView(ImageView(context).apply {
                    setImageResource(icon); setColorFilter(colorInt(R.color.st_accent))
                }, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(64), dp(64)))
            addView(TextView(context).apply {
                text = title; setTextColor(colorInt(R.color.st_text)); textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(16) })
            addView(TextView(context).apply {
                text = msg; setTextColor(colorInt(R.color.st_sub)); textSize = 14f
                gravity = Gravity.CENTER; setLineSpacing(0f, 1.15f)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); leftMargin = dp(24); rightMargin = dp(24) })
            if (btn != null) addView(MaterialButton(context).apply {
                text = btn; isAllCaps = false; textSize = 16f
                setBackgroundResource(R.drawable.bg_button_primary); backgroundTintList = null
                setTextColor(colorInt(R.color.st_white)); width = dp(240)
                setOnClickListener { onClick() }
            }, LinearLayout.LayoutParams(-2, dp(50)).apply { topMargin = dp(22) })
        }, LinearLayout.LayoutParams(-1, -2))
    }

    /* ── LIVE tab ── */
    private fun renderLive() {
        // Children stack in add order: preview at the bottom, then tint overlay, grid, badge and
        // shutter. Both overlays fill the frame, so the pre-31 tint covers the whole picture.
        val frame = FrameLayout(this)
        previewView = PreviewView(this).apply {
            // COMPATIBLE makes PreviewView draw through a TextureView, which is composited with
            // the view hierarchy, so the view-level RenderEffect and the overlays apply to the
            // camera image.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        frame.addView(previewView, FrameLayout.LayoutParams(-1, -1))
        tintOverlay = View(this)
        frame.addView(tintOverlay, FrameLayout.LayoutParams(-1, -1))
        gridOverlay = NightGridView(this)
        frame.addView(gridOverlay, FrameLayout.LayoutParams(-1, -1))

        // badge
        frame.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Color.argb(130, 0, 0, 0)) }
            setPadding(dp(11), dp(6), dp(11), dp(6))
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_eye); setColorFilter(colorInt(R.color.st_nv_green)) },
                LinearLayout.LayoutParams(dp(15), dp(15)).apply { marginEnd = dp(6) })
            // Empty until updateBadge runs, which happens once the camera provider is ready or
            // when the gain slider moves.
            badge = TextView(context).apply {
                setTextColor(colorInt(R.color.st_nv_green)); textSize = 12f
                setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.05f
            }.also { tv -> addView(tv) }
        }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply { topMargin = dp(14); marginStart = dp(14) })

        frame.addView(FrameLayout(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.argb(60, 255, 255, 255)); setStroke(dp(3), Color.WHITE) }
            isClickable = true; setOnClickListener { capture() }
            contentDescription = getString(R.string.pd_nv_shoot)
            // The white disc carries the word, so the shutter reads as one on the live picture.
            addView(TextView(context).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
                text = getString(R.string.pd_nv_shoot); gravity = Gravity.CENTER; textSize = 12f
                setTextColor(colorInt(R.color.st_cam_surface)); setTypeface(typeface, Typeface.BOLD)
            },
                FrameLayout.LayoutParams(dp(50), dp(50), Gravity.CENTER))
        }, FrameLayout.LayoutParams(dp(66), dp(66), Gravity.BOTTOM or Gravity.CENTER).apply { bottomMargin = dp(16) })

        // The viewfinder card has a fixed height of 330dp.
        content.addView(viewfinder(frame), LinearLayout.LayoutParams(-1, dp(330)).apply { topMargin = dp(8) })

        // Called after the PreviewView exists, because its surfaceProvider is handed to the
        // Preview use case inside bindCamera.
        bindCamera()

        sectionLabel(getString(R.string.pd_nv_intensity))
        // On this tab a gain change shows at once through applyEffect.
        sliderBlock(getString(R.string.pd_nv_light_gain), R.drawable.ic_sun, gainPct) {
            gainPct = it; applyEffect(); updateBadge()
        }
        val tints = listOf(
            getString(R.string.pd_nv_green),
            getString(R.string.pd_nv_amber),
            getString(R.string.pd_nv_mono),
            getString(R.string.pd_nv_thermal),
        )
        // Picking a chip re-applies the effect at once.
        addChipRow(tints, tint.ordinal).onChange { i -> tint = NvTint.entries[i]; applyEffect() }
    }

    /* ── ADJUST tab ── */
    private fun renderAdjust() {
        // Here only the stored value changes, because the preview and badge are gone. The new gain
        // reaches the image when the Live tab binds again.
        sliderBlock(getString(R.string.pd_nv_light_gain), R.drawable.ic_sun, gainPct, 6) {
            gainPct = it; updateBadge()
        }
        sliderBlock(getString(R.string.pd_nv_exposure), R.drawable.ic_eye, exposurePct) {
            // bindCamera re-sends the exposure after each successful bind, so the value reaches
            // the camera when the Live tab is shown again.
            exposurePct = it; applyExposure()
        }
        // gridOverlay is null on this tab, so only the flag changes; the next applyEffect on the
        // Live tab shows or hides the grid.
        addSwitchRow(getString(R.string.pd_nv_ir_grid), irGrid).switch.setOnCheckedChangeListener { _, on ->
            irGrid = on; gridOverlay?.visibility = if (on) View.VISIBLE else View.GONE
        }
        // Only stored; the next applyEffect adds or drops the blur.
        addSwitchRow(getString(R.string.pd_nv_noise), noiseReduction).switch.setOnCheckedChangeListener { _, on ->
            noiseReduction = on
        }
        content.addView(TextView(this).apply {
            text = getString(R.string.pd_nv_note); setTextColor(colorInt(R.color.st_sub)); textSize = 12f
            setLineSpacing(0f, 1.15f)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })

        sectionLabel(getString(R.string.pd_nv_recent))
        // Captures come back newest first and are laid out three per row.
        val caps = loadCaptures()
        if (caps.isEmpty()) {
            addCard().row(getString(R.string.pd_nv_no_captures), "")
        } else {
            var i = 0
            // Each pass fills one row. A short last row is padded with empty weighted views so its
            // thumbnails keep the same width. With 4 captures this gives one full row, then one
            // thumbnail and two spacers.
            while (i < caps.size) {
                val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                for (col in 0 until 3) {
                    if (i < caps.size) {
                        val idx = i
                        row.addView(capThumb(caps[idx]), LinearLayout.LayoutParams(0, dp(120), 1f).apply {
                            // Outer columns drop their outer margin, so the grid lines up with the
                            // content edges; neighbours are 5+5 = 10dp apart.
                            marginStart = if (col == 0) 0 else dp(5); marginEnd = if (col == 2) 0 else dp(5)
                        })
                        i++
                    } else {
                        // A spacer only takes part in width sharing; it draws nothing.
                        row.addView(View(this), LinearLayout.LayoutParams(0, dp(120), 1f).apply { marginStart = dp(5) })
                    }
                }
                content.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
            }
        }
    }

    /**
     * Rounded card with a centre-cropped image of one stored capture URI.
     */
    private fun capThumb(uriStr: String): View = MaterialCardView(this).apply {
        setCardBackgroundColor(colorInt(R.color.st_cam_surface))
        radius = dp(12).toFloat()
        cardElevation = 0f; strokeColor = colorInt(R.color.st_border); strokeWidth = dp(1)
        addView(ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Any exception while loading the stored URI leaves the thumbnail blank instead of
            // aborting the tab.
            runCatching { setImageURI(Uri.parse(uriStr)) }
        }, FrameLayout.LayoutParams(-1, -1))
    }

    /* ── engine ── */
    private fun gainMultiplier() = (1 + (gainPct / 100f * 7f).roundToInt())   // 1x..8x display badge

    /**
     * Fetches the process camera provider and finishes binding on the main thread, because the
     * listener runs on the main executor.
     */
    private fun bindCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            // If the provider future fails, the listener returns without a message and the preview
            // stays empty.
            val provider = try { providerFuture.get() } catch (_: Throwable) { return@addListener }
            cameraProvider = provider
            // previewView is read when the listener runs, so the Preview targets the latest Live
            // view even if render() replaced it while the future was pending.
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView?.surfaceProvider) }
            // Unbinding first leaves only this Preview bound, replacing whatever an earlier render
            // or tab bound.
            provider.unbindAll()
            try {
                camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview)
                // Exposure needs the bound Camera, so it is sent only after bindToLifecycle
                // succeeds.
                applyExposure()
            } catch (_: Throwable) {
                toast(getString(R.string.pd_nv_cant_start))
            }
            // Runs even when binding failed, so the badge text and tint still reflect the stored
            // settings.
            applyEffect(); updateBadge()
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Leaves exposure untouched when there is no camera yet or the device reports no compensation
     * support.
     */
    private fun applyExposure() {
        val cam = camera ?: return
        val ec = cam.cameraInfo.exposureState
        if (!ec.isExposureCompensationSupported) return
        val range = ec.exposureCompensationRange
        // Integer arithmetic, so the result is always a whole index inside the range: 0% gives
        // range.lower and 100% gives range.upper.
        val target = (range.lower + (range.upper - range.lower) * exposurePct / 100)
        runCatching { cam.cameraControl.setExposureCompensationIndex(target) }
    }

    private fun applyEffect() {
        val pv = previewView ?: return
        // RenderEffect exists only from API 31; below that the translucent overlay stands in for
        // the colour matrix.
        if (Build.VERSION.SDK_INT >= 31) {
            val matrix = buildMatrix()
            var effect = RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(matrix))
            if (noiseReduction) {
                val blur = RenderEffect.createBlurEffect(dp(2).toFloat(), dp(2).toFloat(),
                    Shader.TileMode.CLAMP)
                // In createChainEffect the second argument runs first, so the dp(2) blur is
                // applied before the colour filter.
                effect = RenderEffect.createChainEffect(effect, blur)
            }
            pv.setRenderEffect(effect)
            // Hidden so the tint is not applied twice on top of the matrix.
            tintOverlay?.visibility = View.GONE
        } else {
            // pre-31 fallback: translucent tint overlay on the preview.
            tintOverlay?.setBackgroundColor(overlayTint())
            tintOverlay?.visibility = View.VISIBLE
        }
        // Grid visibility always follows irGrid, whichever branch ran.
        gridOverlay?.visibility = if (irGrid) View.VISIBLE else View.GONE
    }

    /**
     * Alpha 60–70 of 255 keeps the preview visible through the colour.
     */
    private fun overlayTint(): Int = when (tint) {
        NvTint.GREEN -> Color.argb(70, 40, 220, 90)
        NvTint.AMBER -> Color.argb(70, 240, 170, 40)
        NvTint.MONO -> Color.argb(60, 180, 180, 180)
        NvTint.THERMAL -> Color.argb(70, 230, 70, 40)
    }

    /**
     * Brightness gain scaled onto R, G and B from the slider value,
     * followed by the current tint matrix.
     */
    private fun buildMatrix(): ColorMatrix {
        // Linear in gainPct; the default 78 gives 1 + 0.78*2.2 = 2.716, so a channel at 50 becomes
        // about 136 before the tint.
        val boost = 1f + (gainPct / 100f) * 2.2f   // 1x..3.2x
        val base = FloatArray(20)
        // A 4x5 matrix stored row-major has its diagonal at indices 0, 6, 12 and 18; all offsets
        // stay zero and alpha passes through unchanged.
        base[0] = boost; base[6] = boost; base[12] = boost; base[18] = 1f
        val m = ColorMatrix(base)
        val tintM = tintMatrix()
        // postConcat puts the tint after the gain, so the tint works on brightened values; the
        // result is clamped to 0..255 when drawn.
        m.postConcat(tintM)
        return m
    }

    /**
     * Tint as a 4x5 recolouring matrix that maps luma onto the tint colour.
     * Used for the live preview and for the saved capture.
     */
    private fun tintMatrix(): ColorMatrix = when (tint) {
        // In GREEN the green row's weights add up to 1, so a grey pixel keeps its level in green,
        // while red and blue get 0.16 of it.
        NvTint.GREEN -> ColorMatrix(floatArrayOf(
            0.04784f, 0.09392f, 0.01824f, 0f, 0f,
            0.299f, 0.587f, 0.114f, 0f, 0f,
            0.04784f, 0.09392f, 0.01824f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f))
        NvTint.AMBER -> ColorMatrix(floatArrayOf(
            0.299f, 0.587f, 0.114f, 0f, 0f,
            0.21528001f, 0.42264003f, 0.08208001f, 0f, 0f,
            0.053820003f, 0.10566001f, 0.020520002f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f))
        NvTint.MONO -> ColorMatrix().also { it.setSaturation(0f) }
        // The blue row subtracts brightness from an offset of 200. A black pixel becomes (0, 0,
        // 200); a white one gives red about 331 clamped to 255, green about 115 and blue about -30
        // clamped to 0.
        NvTint.THERMAL -> ColorMatrix(floatArrayOf(
            0.38869998f, 0.76309997f, 0.14819999f, 0f, 0f,
            0.13454999f, 0.26415f, 0.0513f, 0f, 0f,
            -0.26909998f, -0.5283f, -0.1026f, 0f,
            200f,
            0f, 0f, 0f, 1f, 0f))
    }

    /* ── Capture ── */
    private fun capture() {
        // Re-apply the gain/tint matrix to the raw preview frame.
        val bmp = previewView?.bitmap
        // The bitmap is null until the PreviewView has shown a frame, for example right after
        // binding.
        if (bmp == null) { toast(getString(R.string.pd_nv_frame_not_ready)); return }
        // The frame is redrawn through the colour filter into a fresh ARGB_8888 bitmap. The saved
        // image therefore gets gain and tint but neither the blur nor the overlays.
        val applied = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(applied)
        val p = Paint().apply { colorFilter = ColorMatrixColorFilter(buildMatrix()) }
        canvas.drawBitmap(bmp, 0f, 0f, p)
        saveCapture(applied)
    }

    private fun saveCapture(bmp: Bitmap) {
        // The name comes from the current time in milliseconds, so captures taken at different
        // moments get different names.
        val name = "NightVision_${System.currentTimeMillis()}.jpg"
        val uri: Uri? = if (Build.VERSION.SDK_INT >= 29) {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // On API 29+ RELATIVE_PATH places the file under the shared Pictures folder
                // without any storage permission.
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val out = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
            // ok is true only when a row was inserted, a stream opened and compress reported
            // success; a null stream makes the comparison with true fail.
            val ok = out?.let {
                runCatching { contentResolver.openOutputStream(it)?.use { os ->
                    bmp.compress(Bitmap.CompressFormat.JPEG, 92, os)
                } == true }.getOrDefault(false)
            } ?: false
            // Deletes the row that was inserted but not written, so an empty entry does not stay
            // in the media store.
            if (!ok && out != null) runCatching { contentResolver.delete(out, null, null) }
            if (ok) out else null
        } else {
            // Falls back to the cache directory when external app storage is unavailable.
            val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: cacheDir
            val f = File(dir, name)
            val ok = runCatching {
                FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            }.getOrDefault(false)
            // A failed write yields null, so the cant-save toast is shown for it as well.
            if (ok) Uri.fromFile(f) else { f.delete(); null }
        }
        // Only a successful write reaches the history; otherwise the user gets the cant-save
        // toast.
        if (uri == null) { toast(getString(R.string.pd_nv_cant_save)); return }
        addCapture(uri.toString())
        toast(getString(R.string.pd_nv_saved))
    }

    private fun loadCaptures(): List<String> {
        val raw = sp.getString("caps", null) ?: return emptyList()
        // A malformed stored string gives an empty list, so the Adjust tab shows the no-captures
        // row.
        return runCatching { val a = JSONArray(raw); (0 until a.length()).map { a.getString(it) } }
            .getOrDefault(emptyList())
    }

    private fun addCapture(uriStr: String) {
        // The new URI goes first and the list is cut to 12. Entries pushed out are dropped from
        // the list only; their image files are not deleted. Duplicates are not filtered.
        val now = (listOf(uriStr) + loadCaptures()).take(12)
        val a = JSONArray(); now.forEach { a.put(it) }
        // apply() writes the preferences in the background; the in-memory value is visible to
        // loadCaptures at once.
        sp.edit().putString("caps", a.toString()).apply()
    }

    /**
     * gainMultiplier maps 0..100 onto 1..8 in whole steps; the default 78 gives 1 + round(5.46) =
     * 6.
     */
    private fun updateBadge() { badge?.text = getString(R.string.pd_nv_badge, gainMultiplier()) }

    private fun viewfinder(child: View): MaterialCardView = MaterialCardView(this).apply {
        setCardBackgroundColor(colorInt(R.color.st_cam_surface))
        radius = dp(22).toFloat()
        cardElevation = 0f; strokeWidth = 0
        addView(child, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Adds a label row and a 0..100 slider with step 1 to content and returns the slider. The
     * start value is clamped into range.
     */
    private fun sliderBlock(
        label: String,
        @DrawableRes icon: Int,
        value: Int,
        topDp: Int = 14,
        onChange: (Int) -> Unit,
    ): Slider {
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply { setImageResource(icon); setColorFilter(colorInt(R.color.st_accent)) },
                LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(8) })
            addView(TextView(context).apply { text = label; setTextColor(colorInt(R.color.st_text)); textSize = 14.5f })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(topDp) })
        return Slider(this).apply {
            valueFrom = 0f
            valueTo = 100f
            this.value = value.toFloat().coerceIn(0f, 100f)
            stepSize = 1f
            // Only user drags reach onChange, so setting the initial value does not fire
            // callbacks.
            addOnChangeListener { _, v, fromUser -> if (fromUser) onChange(v.roundToInt()) }
        }.also { content.addView(it, LinearLayout.LayoutParams(-1, -2)) }
    }

    /**
     * Releases the camera again in case the activity is destroyed without passing through onPause
     * here.
     */
    override fun onDestroy() {
        super.onDestroy()
        runCatching { cameraProvider?.unbindAll() }
    }
    /**
     * Releases the camera whenever the screen leaves the foreground.
     */
    override fun onPause() { super.onPause(); runCatching { cameraProvider?.unbindAll() } }
    /**
     * Rebuilding the Live tab binds the camera again and re-reads the permission; on the Adjust
     * tab the camera stays unbound.
     */
    override fun onResume() { super.onResume(); if (tab == 0) render() }
}
