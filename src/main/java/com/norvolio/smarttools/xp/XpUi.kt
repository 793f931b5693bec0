package com.norvolio.smarttools.xp

import android.content.Context
import com.norvolio.smarttools.R

/** Display resources shared by the Expiry Planner screens. */
object XpUi {

  /**
   * Entries come in declaration order, so that order sets the display order.
   */
  val allCategories: List<XCategory>
    get() = XCategory.entries

  /** Localized category name, falling back to the capitalized key. */
  fun categoryLabel(ctx: Context, c: XCategory): String {
    val res = ctx.resources
    // getIdentifier returns 0 when no string resource has that name. A key of "Food" would look up
    // xpc_food.
    val id = res.getIdentifier("xpc_${c.key.lowercase()}", "string", ctx.packageName)
    // Without a resource the key is title-cased, so "MEDICINE" shows as "Medicine".
    return if (id != 0) ctx.getString(id) else c.key.lowercase().replaceFirstChar { it.uppercase() }
  }

  /**
   * This when has no else, so every new category needs an icon before this compiles.
   */
  fun categoryIcon(c: XCategory): Int = when (c) {
    XCategory.FOOD -> R.drawable.ic_cat_food
    XCategory.MEDICINE -> R.drawable.ic_cat_medicine
    XCategory.DOCUMENT -> R.drawable.ic_cat_document
    XCategory.WARRANTY -> R.drawable.ic_cat_warranty
    XCategory.SUBSCRIPTION -> R.drawable.ic_cat_subscription
    XCategory.COSMETICS -> R.drawable.ic_cat_cosmetics
  }

  fun categoryColor(c: XCategory): Int = when (c) {
    // MEDICINE and WARRANTY fall to the else branch and use the accent colour.
    XCategory.FOOD, XCategory.COSMETICS -> R.color.st_good
    XCategory.DOCUMENT -> R.color.st_warn
    XCategory.SUBSCRIPTION -> R.color.st_danger
    else -> R.color.st_accent
  }

  fun toneColor(t: XTone): Int = when (t) {
    XTone.GOOD -> R.color.st_good
    XTone.WARN -> R.color.st_warn
    XTone.DANGER -> R.color.st_danger
  }

  /** List row accent colour: the danger tone wins, otherwise the category colour. */
  fun rowColor(item: XItem, tone: XTone): Int =
    if (tone == XTone.DANGER) R.color.st_danger else categoryColor(item.category)

  /** Localized zone name, falling back to the raw key. */
  fun zoneLabel(ctx: Context, z: XZone): String {
    val res = ctx.resources
    val id = res.getIdentifier("xpz_${z.key.lowercase()}", "string", ctx.packageName)
    // Unlike categoryLabel, the fallback is the key as stored, not lowercased or capitalized.
    return if (id != 0) ctx.getString(id) else z.key
  }

  /** Past-tense completion label, per category. */
  fun outcomeLabel(ctx: Context, o: XOutcome, c: XCategory): String = when (o) {
    // Only USED and DISPOSED vary by category. ACTIVE and RENEWED fall through to the two-argument
    // overload.
    XOutcome.USED -> ctx.getString(
      when (c) {
        XCategory.DOCUMENT -> R.string.xp_outcome_replaced
        XCategory.WARRANTY -> R.string.xp_outcome_claimed
        XCategory.SUBSCRIPTION -> R.string.xp_outcome_ended
        else -> R.string.xp_outcome_used
      }
    )
    XOutcome.DISPOSED -> ctx.getString(
      when (c) {
        XCategory.DOCUMENT -> R.string.xp_outcome_lapsed
        XCategory.WARRANTY -> R.string.xp_outcome_lapsed
        XCategory.SUBSCRIPTION -> R.string.xp_outcome_cancelled
        else -> R.string.xp_outcome_disposed
      }
    )
    else -> outcomeLabel(ctx, o)
  }

  /**
   * This when has no else, so a new XOutcome value will not compile until it gets a label here.
   */
  fun outcomeLabel(ctx: Context, o: XOutcome): String = when (o) {
    XOutcome.ACTIVE -> ctx.getString(R.string.xp_outcome_active)
    XOutcome.USED -> ctx.getString(R.string.xp_outcome_used)
    XOutcome.DISPOSED -> ctx.getString(R.string.xp_outcome_disposed)
    XOutcome.RENEWED -> ctx.getString(R.string.xp_outcome_renewed)
  }

  /** Label for the "used" action, per category. */
  fun actionUsedRes(c: XCategory): Int = when (c) {
    XCategory.DOCUMENT -> R.string.xp_act_replaced
    XCategory.WARRANTY -> R.string.xp_act_claimed
    XCategory.SUBSCRIPTION -> R.string.xp_act_ended
    else -> R.string.xp_detail_mark_used
  }

  fun actionDisposedRes(c: XCategory): Int = when (c) {
    XCategory.DOCUMENT, XCategory.WARRANTY -> R.string.xp_act_lapsed
    XCategory.SUBSCRIPTION -> R.string.xp_act_cancelled
    else -> R.string.xp_detail_dispose
  }

  /** Meta-row label for the acquisition date. */
  fun acquiredLabelRes(c: XCategory): Int = when (c) {
    XCategory.DOCUMENT -> R.string.xp_ai_issued_on
    XCategory.SUBSCRIPTION -> R.string.xp_ai_started_on
    else -> R.string.xp_ai_purchased
  }

  /** Meta-row label for the expiry/end date. */
  fun expiryLabelRes(c: XCategory): Int = when (c) {
    XCategory.DOCUMENT -> R.string.xp_ai_valid_until
    XCategory.WARRANTY -> R.string.xp_ai_warranty_ends
    XCategory.SUBSCRIPTION -> R.string.xp_ai_renews_on
    else -> R.string.xp_ai_expires_on
  }

  /** Meta-row label for the optional identifier (batch / doc no / serial). */
  fun identifierLabelRes(c: XCategory): Int? = when (c) {
    // Null means the category has no identifier row. That holds for FOOD, SUBSCRIPTION and
    // COSMETICS.
    XCategory.MEDICINE -> R.string.xp_ai_batch_lot
    XCategory.DOCUMENT -> R.string.xp_ai_doc_number
    XCategory.WARRANTY -> R.string.xp_ai_serial
    else -> null
  }

  /** Pill text for the days left; negative values read as days ago. */
  fun dayPill(ctx: Context, daysLeft: Long): String = when {
    // The count is negated so the "ago" text gets a positive number: -3 reads as 3 days ago.
    daysLeft < 0 -> ctx.getString(R.string.xp_days_ago, -daysLeft)
    daysLeft == 0L -> ctx.getString(R.string.xp_today)
    else -> ctx.getString(R.string.xp_days_short, daysLeft)
  }
}
