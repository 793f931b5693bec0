/*
 * Builds the invoice tool's landing screen by clearing the shared content container and rebuilding
 * it from the current invoice store and Pro state. render runs from buildContent and again on
 * every onResume, so counts and gating refresh whenever the user returns from the editor or
 * another screen. For a free user at the cap, it preloads a rewarded ad and shows a tappable
 * unlock card. Tapping that card runs watchRewardedNow, which grants an unlock on reward and
 * re-renders when the ad is dismissed.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import android.graphics.Typeface
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ads.AdManager
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.inv.InvoiceStore
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp

/**
 * Minimal hub page:
 *  - When free + cap reached → shows a rewarded-ad unlock card.
 *  - Otherwise → shows a usage info card (Pro or free usage).
 *  - Always → "New Invoice" button + "My Invoices", "Business Info",
 *    "Item Catalog" and "Edit Template" buttons.
 */
class InvoiceHubActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.inv_title)

    override fun buildContent() {
        render()
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        // render is called repeatedly, so without this clear each onResume would append a second
        // copy of the cards and buttons.
        content.removeAllViews()
        val ctx = this
        val all = InvoiceStore.invoices(ctx)
        val pro = Pro.isActive(ctx)
        // Free tier allows 3 invoices, each rewarded unlock adds 3 more.
        val cap = InvoiceStore.rewardUnlocks(ctx) * 3 + 3
        // Example: with 2 rewarded unlocks the cap is 2*3+3 = 9, so 9 stored invoices makes a free
        // user at the limit. A Pro user is never at the limit, whatever the count.
        val atLimit = !pro && all.size >= cap

        // ── Top card: either the usage info card OR the unlock card ─
        if (atLimit) {
            // The ad is preloaded as soon as the card appears, because watchRewardedNow only shows
            // an ad that already reports ready.
            AdManager.preloadRewarded(ctx)
            buildUnlockCta(all.size, cap)
        } else {
            addInfoCard(
                R.drawable.ic_tool_invoice_generator,
                if (pro) getString(R.string.inv_usage_pro)
                else getString(R.string.inv_usage_free, all.size, cap),
                R.color.st_accent,
            )
        }

        addPrimaryButton(getString(R.string.inv_new)).setOnClickListener {
            // This is checked at click time through InvoiceStore.canAddMore rather than the
            // atLimit value computed during render. When it fails, the reward sheet is given a
            // callback that opens the editor.
            if (!InvoiceStore.canAddMore(ctx)) {
                InvoiceRewardSheet.show(this@InvoiceHubActivity) {
                    startActivity(Intent(this@InvoiceHubActivity, InvoiceEditActivity::class.java))
                }
                return@setOnClickListener
            }
            startActivity(Intent(ctx, InvoiceEditActivity::class.java))
        }

        addSecondaryButton(getString(R.string.inv_my_invoices)) {
            startActivity(Intent(ctx, MyInvoicesActivity::class.java))
        }
        addSecondaryButton(getString(R.string.inv_business_info)) {
            startActivity(Intent(ctx, BusinessProfileActivity::class.java))
        }
        addSecondaryButton(getString(R.string.inv_item_catalog)) {
            startActivity(Intent(ctx, ItemCatalogActivity::class.java))
        }
        // Edit Template (per-template customisation) is Pro-only.
        addSecondaryButton(getString(R.string.inv_edit_template)) {
            // pro is captured when render ran. Because render reruns on onResume, this reflects
            // Pro state as of the last resume.
            if (!pro) {
                com.norvolio.smarttools.data.Pro.require(
                    this@InvoiceHubActivity,
                    getString(R.string.inv_gate_edit_template),
                )
                return@addSecondaryButton
            }
            startActivity(Intent(this@InvoiceHubActivity, EditTemplateActivity::class.java))
        }
    }

    private fun tint(color: Int, alpha: Float): Int {
        // The alpha is clamped so the shifted value fits the top byte, and the colour's own alpha
        // byte is replaced. Example: 0.12 gives 30.6, truncated to 30 (0x1E); 0.35 gives 89
        // (0x59).
        val a = (alpha.coerceIn(0f, 1f) * 255).toInt() shl 24
        return (color and 0x00FFFFFF) or a
    }

    /**
     * "Unlock more invoices" card shown in place of the usage info card
     * when the user has hit their free-tier cap. Tapping anywhere on the
     * card opens the rewarded ad. On reward, [InvoiceStore.grantRewardedUnlock]
     * is called and the screen re-renders once the ad is dismissed.
     */
    private fun buildUnlockCta(used: Int, cap: Int) {
        val warn = colorInt(R.color.st_warn)
        val cta = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(13), dp(14), dp(13))
            isClickable = true
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(tint(warn, 0.12f))
                setStroke(dp(1), tint(warn, 0.35f))
            }
            setOnClickListener { watchRewardedNow() }
        }

        // Big play-button icon
        val iconBox = android.widget.FrameLayout(this).apply {
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(warn)
            }
        }
        iconBox.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_play)
            setColorFilter(colorInt(R.color.st_white))
            setPadding(dp(7), dp(7), dp(7), dp(7))
        }, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        cta.addView(iconBox, LinearLayout.LayoutParams(dp(34), dp(34)).apply {
            marginEnd = dp(12)
        })

        // Stacked text
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(TextView(this).apply {
            text = getString(R.string.inv_usage_free, used, cap)
            setTextColor(colorInt(R.color.st_text))
            textSize = 13.5f
            setTypeface(typeface, Typeface.BOLD)
        })
        col.addView(TextView(this).apply {
            // The 3 here must match the per-unlock increment used for the cap in render, or the
            // hint will promise a different number of invoices than an unlock grants.
            text = getString(R.string.inv_unlock_tap_hint, 3)
            setTextColor(warn)
            textSize = 12.5f
            setLineSpacing(0f, 1.1f)
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(2) })
        // Zero width with weight 1 lets the text column take whatever width remains after the 34dp
        // icon and its 12dp end margin.
        cta.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        content.addView(cta, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(14) })
    }

    /** Triggered by tapping the unlock card. */
    private fun watchRewardedNow() {
        // When no ad is ready, the user gets a toast, the preload restarts, and nothing is granted
        // until the card is tapped again.
        if (!AdManager.isRewardedReady()) {
            toast(getString(R.string.inv_unlock_ad_loading))
            AdManager.preloadRewarded(this)
            return
        }
        // onDismissed re-renders even when no reward was earned. After a grant, render recomputes
        // the cap from rewardUnlocks. For example, with 3 invoices and 0 unlocks, the cap rises to
        // 6 and the info card replaces the unlock card.
        AdManager.showRewarded(
            this,
            onReward = {
                InvoiceStore.grantRewardedUnlock(this)
                toast(getString(R.string.inv_unlock_success))
                // render() runs via onDismiss below
            },
            onDismissed = { render() },
        )
    }

    companion object { const val EXTRA_ID = "id" }
}
