/*
 * One checklist line, holding its text and whether it is done.
 */
package com.norvolio.smarttools.pd

data class ChecklistItem(val text: String, val done: Boolean)
