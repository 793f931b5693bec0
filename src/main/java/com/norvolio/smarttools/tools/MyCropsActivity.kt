/*
 * Shows the farm profile as one row and the crops below it, all read from FarmStore again on each
 * renderList. Tapping the profile or a crop, or the add button, swaps in an editor through
 * showEditor. Save and Delete write to FarmStore and then call showList to redraw. In the crop
 * editor the two dates live in local variables until Save, and 0 in either means the date is not
 * set.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.fp.Crop
import com.norvolio.smarttools.fp.Farm
import com.norvolio.smarttools.fp.FarmStore
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleRow

/**
 * The farm profile and the crops grown on it. Crops are what the other farm records (expenses,
 * work, sales, reminders) are linked to; they and the profile don't count toward the free record
 * cap, so adding one is never gated.
 */
class MyCropsActivity : FarmLedgerActivity() {

    override val toolTitle: String get() = getString(R.string.fp_card_crops)

    override fun renderList() {
        val farm = FarmStore.farm(this)
        sectionLabel(getString(R.string.fp_farm_profile))
        // The sub line joins the village and the acreage with " · ", leaving out blank parts, and
        // falls back to a hint when both are blank. For example, an empty village with acreage
        // "2.5" shows only the acres text.
        addCard(4).custom(moduleRow(
            icon = R.drawable.ic_tool_farm_manager, iconColor = R.color.st_rec_6,
            name = farm.landName.ifBlank { getString(R.string.fp_farm_unnamed) },
            sub = listOf(farm.village, farm.acreage.takeIf { it.isNotBlank() }?.let { getString(R.string.fp_acres_value, it) })
                .filter { !it.isNullOrBlank() }.joinToString(" · ").ifBlank { getString(R.string.fp_farm_profile_hint) },
            onClick = { editFarm(farm) },
        ))

        val crops = FarmStore.crops(this)
        sectionLabel(getString(R.string.fp_card_crops))
        if (crops.isEmpty()) {
            moduleEmptyState(R.drawable.ic_farm_crop, getString(R.string.fp_crops_empty_title), getString(R.string.fp_crops_empty_body))
        } else {
            val card = addCard(4)
            // A crop with neither season nor field gets no sub line. An unset sowing or harvest
            // date shows no value on that side.
            crops.forEach { crop ->
                card.custom(moduleRow(
                    icon = R.drawable.ic_farm_crop, iconColor = R.color.st_rec_6,
                    name = crop.name,
                    sub = listOf(crop.season, crop.field).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null },
                    value = if (crop.sowingMillis > 0) dateLabel(crop.sowingMillis) else null,
                    valueSub = if (crop.expectedHarvestMillis > 0) getString(R.string.fp_harvest_on, dateLabel(crop.expectedHarvestMillis)) else null,
                    onClick = { editCrop(crop) },
                ))
            }
        }
        addPrimaryButton(getString(R.string.fp_add_crop)).setOnClickListener {
            val now = System.currentTimeMillis()
            // Opened directly, without the room check that new milk entries go through.
            editCrop(Crop(0, "", "", now, "", 0))
        }
    }

    private fun editCrop(crop: Crop) = showEditor {
        var sowing = crop.sowingMillis
        var harvest = crop.expectedHarvestMillis
        val name = addField(getString(R.string.fp_crop_name), getString(R.string.fp_crop_name_hint), numeric = false, marginTop = 4)
            .apply { set(crop.name) }
        val season = addField(getString(R.string.fp_season), getString(R.string.fp_season_hint), numeric = false).apply { set(crop.season) }
        val field = addField(getString(R.string.fp_field), getString(R.string.fp_field_hint), numeric = false).apply { set(crop.field) }
        val sowingRow = addSelectRow(getString(R.string.fp_sowing_date), dateOrNone(sowing))
        // The picker opens on the stored date, or on today when none is set. The pick changes only
        // the local date and the row's label; nothing is stored until Save.
        sowingRow.onClick {
            pickDate(sowing.takeIf { it > 0 } ?: System.currentTimeMillis()) { sowing = it; sowingRow.setValue(dateLabel(it)) }
        }
        val harvestRow = addSelectRow(getString(R.string.fp_expected_harvest), dateOrNone(harvest))
        harvestRow.onClick {
            pickDate(harvest.takeIf { it > 0 } ?: System.currentTimeMillis()) { harvest = it; harvestRow.setValue(dateLabel(it)) }
        }
        addPrimaryButton(getString(R.string.fp_save)).setOnClickListener {
            // A name of only spaces is rejected, but a valid name is saved as typed, surrounding
            // spaces included.
            if (name.text().isBlank()) { name.setError(getString(R.string.fp_name_required)); return@setOnClickListener }
            // copy keeps the crop's id, so editing an existing crop replaces it rather than adding
            // another.
            FarmStore.upsertCrop(this, crop.copy(name = name.text(), season = season.text(), field = field.text(),
                sowingMillis = sowing, expectedHarvestMillis = harvest))
            toast(getString(R.string.fp_saved))
            showList()
        }
        // Only a stored crop, one with a non-zero id, gets Delete.
        if (crop.id != 0L) addSecondaryButton(getString(R.string.fp_delete)) {
            confirmDelete { FarmStore.deleteCrop(this, crop.id); showList() }
        }
    }

    private fun editFarm(farm: Farm) = showEditor {
        val land = addField(getString(R.string.fp_land_name), getString(R.string.fp_land_name_hint), numeric = false, marginTop = 4)
            .apply { set(farm.landName) }
        val village = addField(getString(R.string.fp_village), getString(R.string.fp_village_hint), numeric = false).apply { set(farm.village) }
        // Kept as typed text, so "2.5" and "2 bigha" both fit.
        val acreage = addField(getString(R.string.fp_acreage), "0", numeric = false).apply { set(farm.acreage) }
        val soil = addField(getString(R.string.fp_soil_notes), getString(R.string.fp_soil_notes_hint), numeric = false, lines = 3)
            .apply { set(farm.soilNotes) }
        addPrimaryButton(getString(R.string.fp_save)).setOnClickListener {
            // Saves all four fields as typed, with no checks. A blank land name is shown in the
            // list as unnamed.
            FarmStore.saveFarm(this, Farm(land.text(), village.text(), acreage.text(), soil.text()))
            toast(getString(R.string.fp_saved))
            showList()
        }
    }

    /** 0 stands for a date not set yet. */
    private fun dateOrNone(millis: Long): String = if (millis > 0) dateLabel(millis) else getString(R.string.fp_not_set)
}
