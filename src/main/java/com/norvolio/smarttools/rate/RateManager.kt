/*
 * Builds two rate-us prompts entirely in code and routes the chosen star count either to a
 * feedback email or to the Play in-app review. showOnExit shows a centered dialog where the first
 * star tap sets hasRated in Prefs, then either launches the review after a short delay or turns
 * the decline button into a feedback action. shouldAskOnExit reads the same Prefs flags, so once a
 * star is tapped or "don't show again" is pressed it returns false. showRatingDialog is a bottom
 * sheet where stars only select a value and a submit button does the routing. Both flows share
 * launchInAppReview, which falls back to openPlayStoreListing.
 */
package com.norvolio.smarttools.rate

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.review.ReviewManagerFactory
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.util.dp

import java.util.ArrayList

/**
 * Rate-us prompts: an exit dialog (showOnExit) and a bottom sheet (showRatingDialog).
 * Ratings below 4 stars lead to a feedback email, 4 and up to the Play in-app review.
 */
object RateManager {

    /**
     * Resolves a color resource against the activity's context, so theme-dependent colors follow
     * the current configuration.
     */
    private fun color(activity: Activity, res: Int) = ContextCompat.getColor(activity, res)

    /** In-app review sheet, falling back to the Play Store listing when the request fails. */
    private fun launchInAppReview(activity: Activity) {
        val manager = ReviewManagerFactory.create(activity)
        // The request is asynchronous. Only a successful request yields a ReviewInfo that
        // launchReviewFlow can use. Any failed request sends the user to the store listing
        // instead.
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                // The outcome of the launched flow is not observed. Whether or not a review was
                // actually left, nothing further happens here.
                manager.launchReviewFlow(activity, request.result)
            } else {
                openPlayStoreListing(activity)
            }
        }
    }

    /**
     * Used by both prompts for ratings of 1 to 3 and as the exit dialog's "Send feedback" action.
     * The message body is the resource text followed by package name, version name, long version
     * code and device details.
     */
    fun openFeedbackEmail(activity: Activity) {
        val app = activity.packageManager.getPackageInfo(activity.packageName, 0)
        val body = activity.getString(R.string.rate_feedback_email_body) +
            "App: ${activity.packageName} ${app.versionName} (${app.longVersionCode})\n" +
            "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
        // SENDTO with a bare mailto: URI limits the chooser to email apps. Recipient, subject and
        // body travel as extras rather than in the URI.
        val i = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
            putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.rate_feedback_email_subject))
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // When no app can take the intent, startActivity throws. The failure is caught and shown
        // as a toast instead of crashing.
        runCatching { activity.startActivity(i) }.onFailure {
            Toast.makeText(activity, activity.getString(R.string.rate_no_email_app), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openPlayStoreListing(activity: Activity) {
        val pkg = activity.packageName
        val opened = runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        }.isSuccess || runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
            )
        }.isSuccess
        // A toast appears only when both intents failed.
        if (!opened) Toast.makeText(activity, activity.getString(R.string.rate_playstore_error), Toast.LENGTH_SHORT).show()
    }

    /**
     * Back-press exit-rating dialog. "Don't show again" sets the never-ask flag and calls onDecline;
     * the first star tap marks the app as rated (≥4 → Play in-app review, otherwise the
     * "don't show again" button turns into "Send feedback").
     */
    fun showOnExit(activity: Activity, onDecline: () -> Unit, onExit: () -> Unit) {
        // A plain Dialog rather than an AlertDialog, so the whole card, including its rounded
        // background, is built below.
        val dialog = Dialog(activity)
        // Local wrapper so the many size calls below can omit the activity receiver.
        fun dp(v: Int) = activity.dp(v)
        val stars = ArrayList<ImageView>()
        // Guards submit so that only the first star tap counts, even if a second tap arrives
        // before the stars are made unclickable.
        var submitted = false
        // Rounded vertical card surface.
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(26), dp(24), dp(18))
            background = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(color(activity, R.color.st_surface))
            }
        }

        // Hero icon — solid round circle + star glyph.
        val hero = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color(activity, R.color.st_accent_soft))
            }
        }
        hero.addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_star_filled)
            setColorFilter(color(activity, R.color.st_accent))
        }, FrameLayout.LayoutParams(dp(36), dp(36)).apply { gravity = Gravity.CENTER })
        body.addView(hero, LinearLayout.LayoutParams(dp(72), dp(72)))

        body.addView(TextView(activity).apply {
            setText(R.string.rate_dialog_title)
            gravity = Gravity.CENTER
            setTextColor(color(activity, R.color.st_text)); textSize = 19f; setTypeface(typeface, Typeface.BOLD)
        }, wide().apply { topMargin = dp(18) })

        body.addView(TextView(activity).apply {
            setText(R.string.rate_dialog_sub_exit)
            gravity = Gravity.CENTER
            setTextColor(color(activity, R.color.st_sub)); textSize = 13.5f; setLineSpacing(0f, 1.2f)
        }, wide().apply { topMargin = dp(8) })

        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        val hint = TextView(activity).apply {
            gravity = Gravity.CENTER; textSize = 13f
            setTextColor(color(activity, R.color.st_accent)); visibility = View.GONE
        }

        // Outlined "don't show again" pill + plain exit action.
        val cantShow = TextView(activity).apply {
            setText(R.string.rate_dialog_dont_show_again)
            gravity = Gravity.CENTER; textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(color(activity, R.color.st_accent))
            setPadding(dp(20), dp(11), dp(20), dp(11)); isClickable = true
            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat(); setColor(Color.TRANSPARENT)
                setStroke(dp(1).coerceAtLeast(1), color(activity, R.color.st_accent))
            }
        }
        val exit = TextView(activity).apply {
            setText(R.string.rate_dialog_exit_app)
            gravity = Gravity.CENTER; textSize = 14f
            setTextColor(color(activity, R.color.st_sub))
            setPadding(dp(16), dp(11), dp(12), dp(11)); isClickable = true
        }

        // Dismisses before calling onExit, so the caller can finish the activity without leaving a
        // showing dialog behind.
        exit.setOnClickListener { dialog.dismiss(); onExit() }

        // Handles the first star tap only: >=4 opens the Play in-app review, otherwise offers feedback.
        fun submit(n: Int) {
            if (submitted) return; submitted = true
            // paint takes a zero-based index. A tap on star 3 passes 2, which fills indices 0, 1
            // and 2.
            paint(stars, n - 1)
            stars.forEach { it.isClickable = false }
            hint.visibility = View.VISIBLE
            // Setting this on any star value makes shouldAskOnExit return false from then on, even
            // for low ratings.
            Prefs.get(activity).hasRated = true

            if (n >= 4) {
                hint.setText(R.string.rate_mood_hint_high)
                // The 350 ms delay leaves the filled stars and hint visible briefly. By the time
                // it runs, the activity may be finishing or the dialog may already be dismissed,
                // so both are checked first.
                body.postDelayed({
                    if (!activity.isFinishing) launchInAppReview(activity)
                    if (dialog.isShowing) dialog.dismiss()
                }, 350)
            } else {
                // Three stars gets the middle hint, and one or two get the low hint.
                hint.setText(if (n == 3) R.string.rate_mood_hint_mid else R.string.rate_mood_hint_low)
                // Repurpose the "don't show again" slot to "Send feedback".
                cantShow.setText(R.string.rate_dialog_send_feedback)
                // Replaces the decline listener set further down. That listener is attached during
                // construction, before any star can be tapped, so after a low rating this one wins
                // and rateNeverAsk is not set.
                cantShow.setOnClickListener { dialog.dismiss(); openFeedbackEmail(activity) }
            }
        }

        for (i in 1..5) {
            val s = ImageView(activity).apply {
                setImageResource(R.drawable.ic_star)
                setColorFilter(color(activity, R.color.st_accent)); isClickable = true
                // i is captured per iteration, so each star passes its own 1-based value.
                setOnClickListener { submit(i) }
            }
            stars.add(s)
            row.addView(s, LinearLayout.LayoutParams(dp(42), dp(42)).apply { setMarginStart(dp(3)); setMarginEnd(dp(3)) })
        }

        body.addView(row, wide().apply { topMargin = dp(20) })
        body.addView(hint, wide().apply { topMargin = dp(12) })

        // "Don't show again" suppresses future prompts and hands off to onDecline.
        cantShow.setOnClickListener {
            // Only this path sets rateNeverAsk. A star tap sets hasRated instead, and either flag
            // suppresses the dialog.
            Prefs.get(activity).rateNeverAsk = true
            dialog.dismiss(); onDecline()
        }

        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        actions.addView(cantShow)
        actions.addView(exit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMarginStart(dp(6)) })
        body.addView(actions, wide().apply { topMargin = dp(20) })

        // A window feature has to be requested before content is set, which is why this call comes
        // before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(body)
        dialog.window?.apply {
            // A transparent window background lets the card's rounded GradientDrawable show as the
            // visible edge.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val screenW = activity.resources.displayMetrics.widthPixels
            // Width is the screen minus a 28-unit margin on each side, capped at 360 units. For
            // example, with a 1000 px screen, dp(28)=70 and dp(360)=900, the width is min(860,
            // 900) = 860.
            setLayout((screenW - 2 * dp(28)).coerceAtMost(dp(360)), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
    }

    /** Whether the "Rate us" exit dialog should be offered at all. */
    fun shouldAskOnExit(activity: Activity): Boolean {
        // True only while the user has neither tapped a star nor chosen "don't show again".
        val p = Prefs.get(activity); return !p.hasRated && !p.rateNeverAsk
    }

    /**
     * Returns a new params object on each call, so margins applied with apply at one call site
     * never affect another view.
     */
    private fun wide() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /** Fill the selected star + all below, outline the rest. */
    private fun paint(stars: List<ImageView>, selected: Int) {
        // selected is zero-based and inclusive, so -1 would leave every star outlined.
        stars.forEachIndexed { i, s -> s.setImageResource(if (i <= selected) R.drawable.ic_star_filled else R.drawable.ic_star) }
    }

    fun showRatingDialog(activity: Activity) {
        val dialog = BottomSheetDialog(activity)
        // Holds a 1-based star count, with 0 meaning nothing has been picked yet. This is why
        // refresh below compares with < where paint uses <=.
        var selected = 0
        val stars = ArrayList<ImageView>()

        val sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(24), activity.dp(14), activity.dp(24), activity.dp(26))
            background = GradientDrawable().apply {
                // Only the top corners are rounded.
                val r = activity.dp(22).toFloat(); cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                setColor(color(activity, R.color.st_surface))
            }
        }
        // A small rounded bar centered above the title, drawn in the border color.
        sheet.addView(View(activity).apply {
            background = GradientDrawable().apply { cornerRadius = activity.dp(3).toFloat(); setColor(color(activity, R.color.st_border)) }
        }, LinearLayout.LayoutParams(activity.dp(38), activity.dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = activity.dp(18) })

        sheet.addView(TextView(activity).apply {
            text = activity.getString(R.string.rate_dialog_title)
            gravity = Gravity.CENTER; setTextColor(color(activity, R.color.st_text)); textSize = 18f; setTypeface(typeface, Typeface.BOLD)
        }, wide().apply { topMargin = activity.dp(4) })
        sheet.addView(TextView(activity).apply {
            text = activity.getString(R.string.rate_dialog_sub)
            gravity = Gravity.CENTER; setTextColor(color(activity, R.color.st_sub)); textSize = 13.5f
        }, wide().apply { topMargin = activity.dp(6) })

        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        val btn = TextView(activity).apply {
            text = activity.getString(R.string.rate_submit); gravity = Gravity.CENTER; textSize = 16f
            setTypeface(typeface, Typeface.BOLD); setTextColor(color(activity, R.color.st_white))
            setBackgroundResource(R.drawable.bg_button_primary); alpha = 0.4f; isClickable = false
        }
        fun refresh() {
            // With selected = 3, indices 0, 1 and 2 are filled and 3 and 4 stay outlined. Unlike
            // the exit dialog, the stars here stay tappable, so the choice can be changed until
            // submit.
            stars.forEachIndexed { i, s -> s.setImageResource(if (i < selected) R.drawable.ic_star_filled else R.drawable.ic_star) }
            btn.isClickable = selected > 0; btn.alpha = if (selected > 0) 1f else 0.4f   // button enables only after a star
        }
        for (i in 1..5) {
            val s = ImageView(activity).apply {
                setImageResource(R.drawable.ic_star); setColorFilter(color(activity, R.color.st_accent)); isClickable = true
                // Each tap only records the value and redraws. Nothing is routed until the button
                // is pressed.
                setOnClickListener { selected = i; refresh() }
            }
            stars.add(s)
            row.addView(s, LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)))
        }
        sheet.addView(row, wide().apply { topMargin = activity.dp(18) })

        btn.setOnClickListener {
            // Routes the pick: 1-3 → feedback email, otherwise → Play in-app review.
            dialog.dismiss(); Prefs.get(activity).hasRated = true
            // Since the button only accepts clicks once selected is above 0, the else branch
            // covers 4 and 5.
            if (selected in 1..3) openFeedbackEmail(activity) else launchInAppReview(activity)
        }
        // setOnClickListener makes the view clickable; keep it disabled until a star is picked.
        btn.isClickable = false
        sheet.addView(btn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(52))
            .apply { topMargin = activity.dp(22) })

        dialog.setContentView(sheet)
        // Opens the sheet fully expanded. skipCollapsed makes a downward drag dismiss it instead
        // of stopping at the collapsed height.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        dialog.show()
    }
}
