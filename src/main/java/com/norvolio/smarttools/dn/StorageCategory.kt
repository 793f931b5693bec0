/*
 * Lists storage categories, each with a display label and a color token name.
 */
package com.norvolio.smarttools.dn

enum class StorageCategory(val label: String, val colorToken: String) {
    APPS("Apps", "st_cat_apps"),
    PHOTOS("Photos", "st_cat_photos"),
    VIDEOS("Videos", "st_cat_videos"),
    AUDIO("Audio", "st_cat_audio"),
    SYSTEM("System", "st_cat_system"),
    OTHER("Other", "st_cat_other"),
}
