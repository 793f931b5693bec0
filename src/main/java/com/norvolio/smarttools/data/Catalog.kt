/*
 * Parses the bundled catalog JSON once into chip labels and categories of tools, and keeps the
 * result in a process-wide cache. A missing key or malformed JSON throws from parse before
 * anything is cached, so the next load tries again. allTools and categoriesForChip then serve
 * views built from the parsed categories.
 */
package com.norvolio.smarttools.data

import android.content.Context

import org.json.JSONObject

/** Loads the categorized tool catalog from assets/catalog.json. */
class Catalog(
    val chips: List<String>,
    val categories: List<HomeCategory>,
) {
    /**
     * A tool name listed under two categories appears once, at its first position.
     */
    val allTools: List<HomeTool> = categories.flatMap { it.tools }.distinctBy { it.name }

    /** Categories shown for a chip ("All" → everything, else categories whose name contains the label). */
    fun categoriesForChip(label: String): List<HomeCategory> =
        if (label.equals("All", true)) categories
        else categories.filter { it.name.contains(label, ignoreCase = true) }

    companion object {
        @Volatile private var cache: Catalog? = null

        fun load(context: Context): Catalog = cache ?: synchronized(this) {
            cache ?: parse(context).also { cache = it }
        }

        private fun parse(context: Context): Catalog {
            // The whole asset is read as text, and use closes the reader even if reading throws.
            val text = context.assets.open("catalog.json").bufferedReader().use { it.readText() }
            val json = JSONObject(text)

            val chips = json.getJSONArray("chips").let { a -> (0 until a.length()).map { a.getString(it) } }

            val categories = json.getJSONArray("categories").let { arr ->
                (0 until arr.length()).map { i ->
                    val c = arr.getJSONObject(i)
                    val tarr = c.getJSONArray("tools")
                    val tools = (0 until tarr.length()).map { j ->
                        val t = tarr.getJSONObject(j)
                        HomeTool(name = t.getString("name"), icon = t.getString("icon"))
                    }
                    HomeCategory(emoji = c.getString("emoji"), name = c.getString("name"), tools = tools)
                }
            }
            return Catalog(chips, categories)
        }
    }
}
