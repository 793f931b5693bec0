/*
 * Reads device identity, OS build details, RAM, storage and screen size from platform APIs and
 * lays them out in buildContent as a header card, four stat tiles and three labelled cards. Each
 * helper queries the platform again on every call. Total RAM, total storage and screen size are
 * read once into locals, so the tiles and the later rows show the same figures. Available RAM and
 * free storage are queried only when their rows are built.
 */
package com.norvolio.smarttools.tools

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings

import com.norvolio.smarttools.R
import com.norvolio.smarttools.dn.DnFormat
import com.norvolio.smarttools.ui.BaseToolActivity

import kotlin.math.sqrt

class DeviceInfoActivity : BaseToolActivity() {

    override val toolTitle get() = getString(R.string.dev_info_title)

    private fun am() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    /**
     * getMemoryInfo fills the MemoryInfo object passed to it, so each call makes a fresh query and
     * then reads one field from the result.
     */
    private fun totalRam(): Long = ActivityManager.MemoryInfo().let { am().getMemoryInfo(it); it.totalMem }
    private fun availRam(): Long = ActivityManager.MemoryInfo().let { am().getMemoryInfo(it); it.availMem }
    private fun totalStorage(): Long {
        // The data partition size is block count times block size, computed with the Long getters
        // so that large partitions cannot overflow an Int.
        val s = StatFs(Environment.getDataDirectory().path); return s.blockCountLong * s.blockSizeLong
    }
    private fun freeStorage(): Long {
        // Only blocks available to apps are counted, so blocks reserved by the file system are
        // left out of the free figure.
        val s = StatFs(Environment.getDataDirectory().path); return s.availableBlocksLong * s.blockSizeLong
    }
    /**
     * Pixels divided by dpi gives inches on each axis, and the diagonal follows from Pythagoras.
     * For example, 1080 px at 400 xdpi is 2.7 in, and 2400 px at 400 ydpi is 6.0 in, giving
     * sqrt(43.29) ≈ 6.58 in.
     */
    private fun screenInches(): Double {
        val dm = resources.displayMetrics
        val x = dm.widthPixels / dm.xdpi; val y = dm.heightPixels / dm.ydpi
        return sqrt((x * x + y * y).toDouble())
    }
    /**
     * The name the user set under "device_name" is preferred. A thrown error, a null value or a
     * blank value falls back to Build.MODEL.
     */
    private fun deviceName(): String = try {
        Settings.Global.getString(contentResolver, "device_name")
    } catch (e: Throwable) { null }?.takeIf { it.isNotBlank() } ?: Build.MODEL
    /**
     * The SOC fields exist only from API 31. trim removes the joining space if either part is
     * empty.
     */
    private fun chipset(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}".trim() else Build.HARDWARE

    override fun buildContent() {
        val ram = totalRam(); val storage = totalStorage(); val screen = screenInches()

        addCard(0).apply {
            row(getString(R.string.dev_info_device), deviceName(), Emphasis.ACCENT)
            row("Android", "Android ${Build.VERSION.RELEASE}")
            // Only the first character is uppercased, so "samsung" becomes "Samsung".
            row(getString(R.string.dev_info_manufacturer), Build.MANUFACTURER.replaceFirstChar { it.uppercase() })
            row(getString(R.string.dev_info_chipset), chipset())
        }

        // Key specs as stat tiles.
        addStatTiles(listOf(
            StatTile("RAM", DnFormat.ramBytes(ram)),
            StatTile(getString(R.string.dev_info_storage), DnFormat.bytes(storage)),
            StatTile(getString(R.string.dev_info_screen), "%.1f\"".format(screen)),
            StatTile(getString(R.string.dev_info_api_level), Build.VERSION.SDK_INT.toString()),
        ))

        sectionLabel(getString(R.string.dev_info_hardware))
        addCard().apply {
            row(getString(R.string.dev_info_model), Build.MODEL)
            row(getString(R.string.dev_info_brand), Build.BRAND)
            row(getString(R.string.dev_info_board), Build.BOARD)
            row(getString(R.string.dev_info_cpu_cores), Runtime.getRuntime().availableProcessors().toString())
            row(getString(R.string.dev_info_supported_abis), Build.SUPPORTED_ABIS.joinToString(", "))
        }

        sectionLabel(getString(R.string.dev_info_software))
        addCard().apply {
            row(getString(R.string.dev_info_android_version), Build.VERSION.RELEASE)
            row(getString(R.string.dev_info_api_level), Build.VERSION.SDK_INT.toString())
            // A blank patch string is shown as a dash instead of an empty cell.
            row(getString(R.string.dev_info_security_patch), Build.VERSION.SECURITY_PATCH.ifBlank { "—" })
            row(getString(R.string.dev_info_build), Build.DISPLAY)
            // The JVM "os.version" property holds the kernel version on Android. A null value
            // shows a dash.
            row(getString(R.string.dev_info_kernel), System.getProperty("os.version") ?: "—")
        }

        sectionLabel(getString(R.string.dev_info_memory_storage))
        addCard().apply {
            row(getString(R.string.dev_info_total_ram), DnFormat.ramBytes(ram))
            row(getString(R.string.dev_info_available_ram), DnFormat.ramBytes(availRam()))
            row(getString(R.string.dev_info_total_storage), DnFormat.bytes(storage))
            row(getString(R.string.dev_info_free_storage), DnFormat.bytes(freeStorage()), Emphasis.GOOD)
        }
    }
}
