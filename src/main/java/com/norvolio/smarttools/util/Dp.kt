package com.norvolio.smarttools.util

import android.content.Context
import android.view.View

/*
 * dp → px in every shape the screens and views call it. Int results truncate (22 dp at density
 * 2.625 is 57.75, giving 57 px), as the private copies in data/ and ex/ do; Float results keep
 * the fraction for stroke widths and text sizes.
 */

fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.dp(value: Float): Float = value * resources.displayMetrics.density

/** For bare `dp(8)` inside a custom View, which is not a Context. */
fun View.dp(value: Int): Int = context.dp(value)

fun View.dp(value: Float): Float = context.dp(value)

/** `12.dp(context)` */
fun Int.dp(context: Context): Int = context.dp(this)

/** `1.dp(this)` inside a view's `apply {}`, where `this` is the View. */
fun Int.dp(view: View): Int = view.context.dp(this)

// The forms below have the same JVM signatures as the extensions above, hence the other names.

@JvmName("dpOf")
fun dp(context: Context, value: Int): Int = context.dp(value)

@JvmName("dpOf")
fun dp(context: Context, value: Float): Float = context.dp(value)

@JvmName("dpOf")
fun dp(view: View, value: Int): Int = view.context.dp(value)

@JvmName("dpOf")
fun dp(view: View, value: Float): Float = view.context.dp(value)
