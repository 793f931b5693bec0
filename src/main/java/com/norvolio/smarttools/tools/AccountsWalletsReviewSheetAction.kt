/*
 * Fills a transfer review sheet from stored values (accounts, amount, memo, timestamp, fee, tags,
 * currency) plus the layout and dialog it is invoked with, by calling
 * AccountsWalletsActivity.fillReview.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.ex.Account
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * tags is a star-projected List, so its element type is not checked here.
 */
class AccountsWalletsReviewSheetAction(val activity: AccountsWalletsActivity, val from: Account, val to: Account, val amount: Long, val memo: String, val timestamp: Long, val fee: Long, val tags: List<*>, val currency: String) : (Any?, Any?) -> Any? {
    override fun invoke(layout: Any?, dialog: Any?): Any? {
        // layout and dialog are cast without checks, so null or another type throws before
        // fillReview runs.
        return AccountsWalletsActivity.fillReview(activity, from, to, amount, memo, timestamp, fee, tags, currency, layout as LinearLayout, dialog as BottomSheetDialog)
    }
}
