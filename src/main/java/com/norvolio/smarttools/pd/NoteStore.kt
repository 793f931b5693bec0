/*
 * Contract for listing notes by an optional query, upserting them, and deleting them by id.
 */
package com.norvolio.smarttools.pd

interface NoteStore {
    fun notes(query: String? = null): List<Note>
    fun upsert(note: Note): Long
    fun delete(id: Long)
}
