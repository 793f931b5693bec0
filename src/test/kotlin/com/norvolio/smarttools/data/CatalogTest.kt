/*
 * Checks the tool catalog loaded from the app's assets against the tools the app can route to, and
 * checks the category chips that filter it. Each test reads the catalog that `Catalog.load`
 * returns for the application, then compares names, counts and string resources.
 */
package com.norvolio.smarttools.data

import com.norvolio.smarttools.calc.ToolCatalog
import com.norvolio.smarttools.tools.ExtraTools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** assets/catalog.json: every routed tool listed once, with an icon and a label. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {

    private val app = RuntimeEnvironment.getApplication()
    private val catalog = Catalog.load(app)

    @Test
    fun theCatalogListsExactlyTheToolsThatHaveAScreen() {
        // Invoice Preview keeps its route but gets no tile: it opens from an invoice, never empty.
        val routed = ToolCatalog.all.map { it.englishName } + ExtraTools.routes.keys - "Invoice Preview"
        // The names are compared as sets, so order and repeats in either list do not matter. The
        // size fixes the number of routed tools with a tile at 148.
        assertEquals(148, routed.toSet().size)
        assertEquals(routed.toSet(), catalog.allTools.map { it.name }.toSet())
        // Taken together, the category lists must hold exactly as many entries as `allTools`.
        assertEquals(catalog.allTools.size, catalog.categories.sumOf { it.tools.size })
        catalog.allTools.forEach { tool ->
            assertNotEquals(tool.name, 0, tool.iconRes(app))
            // The label key comes from the name: it is lowercased, each run of characters that are
            // not letters or digits becomes one underscore, and the ends are trimmed. For example,
            // "Unit Converter" gives catx_unit_converter. `getIdentifier` gives 0 when no such
            // string exists.
            assertNotEquals("catx_ label of ${tool.name}", 0,
                app.resources.getIdentifier("catx_" + tool.name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_'), "string", app.packageName))
        }
    }

    @Test
    fun eachChipNamesItsCategoriesAndAllNamesEveryOne() {
        // "All" returns the full list unchanged. The loop below skips the first chip, so it
        // assumes that chip is "All".
        assertEquals(catalog.categories, catalog.categoriesForChip("All"))
        catalog.chips.drop(1).forEach { chip ->
            val shown = catalog.categoriesForChip(chip)
            assertTrue(chip, shown.isNotEmpty())
            // Each chip's display text in the test locale must be the chip itself.
            assertEquals(chip, catalogDisplay(app, chip))
        }
        // A lowercase word also works as a chip and matches only the Expiry Reminders category.
        assertEquals(listOf("Expiry Reminders"), catalog.categoriesForChip("expiry").map { it.name })
    }
}
