/*
 * Manages clipboard history: it captures the current clipboard, then finds, copies, pins or
 * deletes clips by id.
 */
package com.norvolio.smarttools.pd

interface ClipboardStore {
    fun captureCurrent()                       // save the current clipboard contents
    /**
     * With the defaults, no filter is applied.
     */
    fun history(query: String? = null, pinnedOnly: Boolean = false, type: ClipType? = null): List<Clip>
    fun copy(id: Long)
    fun setPinned(id: Long, pinned: Boolean)
    fun delete(id: Long)
}
