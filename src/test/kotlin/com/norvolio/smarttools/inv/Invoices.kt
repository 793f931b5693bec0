package com.norvolio.smarttools.inv

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * InvoiceStore keeps its SharedPreferences for the whole process, while Robolectric gives every
 * test a new application: the store is pointed back at the new one before each test.
 */
fun freshInvoiceStore() {
    InvoiceStore::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(InvoiceStore, null)
}

/** Stores an invoice for [customer] with one line of [qty] × [priceMinor], as the editor saves one. */
fun storeInvoice(
    c: Context,
    customer: String,
    priceMinor: Long,
    qty: Double = 1.0,
    phone: String = "",
    dateMillis: Long = System.currentTimeMillis(),
): Invoice = Invoice(
    id = InvoiceStore.newId(), number = InvoiceStore.nextInvoiceNumber(c), dateMillis = dateMillis,
    customerName = customer, customerPhone = phone,
    items = listOf(LineItem(InvoiceStore.newId(), "Consulting", qty, priceMinor)),
    taxPercent = 0.0, discountPercent = 0.0, notes = "", template = Template.SIMPLE,
    createdAt = dateMillis,
).also { InvoiceStore.addInvoice(c, it) }

/** Runs what is due on the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Taps the view showing [text], or the nearest clickable view around it, as a finger would. */
fun View.tap(text: String) {
    var view: View? = findText(text)
    assertNotNull("no \"$text\" on screen", view)
    while (view != null && !view.isClickable && !view.hasOnClickListeners()) view = view.parent as? View
    view!!.performClick()
    idle()
}

/** The input whose hint is [hint]. */
fun View.input(hint: String): EditText = descendants().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

/** The front sheet or dialog's views. */
fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView
