package com.norvolio.smarttools.pd

/** A persisted note: title + an optional body and checklist + color + last-edit
 *  time. */
data class Note(
    val id: Long,
    val title: String,
    val body: String?,
    val checklist: List<ChecklistItem>?,
    val color: NoteColor,
    val updatedEpochMillis: Long,
)
