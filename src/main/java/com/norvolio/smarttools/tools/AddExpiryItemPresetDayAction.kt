/*
 * Stateless one-argument function that passes its nullable Int to presetDay.
 */
package com.norvolio.smarttools.tools

class AddExpiryItemPresetDayAction : kotlin.jvm.functions.Function1<Int?, Any?> {
    override fun invoke(value: Int?): Any? {
        return AddExpiryItemActivity.presetDay(value)
    }
}
