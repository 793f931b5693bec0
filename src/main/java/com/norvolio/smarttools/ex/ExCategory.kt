package com.norvolio.smarttools.ex

/**
 * The spend category set. Each maps to a stable stored [key] and a category icon name.
 */
enum class ExCategory(val key: String, val icon: String) {
    GROCERIES("GROCERIES", "ic_cat_groceries"),
    DINING("DINING", "ic_cat_dining"),
    TRANSPORT("TRANSPORT", "ic_cat_transport"),
    BILLS("BILLS", "ic_cat_bills"),
    ENTERTAINMENT("ENTERTAINMENT", "ic_cat_entertainment"),
    HEALTH("HEALTH", "ic_cat_health"),
    COFFEE("COFFEE", "ic_cat_coffee"),
    RENT("RENT", "ic_cat_rent"),
    SHOPPING("SHOPPING", "ic_cat_shopping"),
    OTHER("OTHER", "ic_cat_other");

    companion object {
        /**
         * A null or unknown key yields OTHER rather than throwing. The key match is exact and
         * case-sensitive, so "groceries" also gives OTHER.
         */
        fun of(key: String?): ExCategory = values().firstOrNull { it.key == key } ?: OTHER
    }
}
