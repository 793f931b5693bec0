/*
 * Kinds of reminder, with OTHER as a catch-all.
 */
package com.norvolio.smarttools.fp

enum class ReminderType { IRRIGATION, FERTILIZER, SPRAY, HARVEST, LOAN, OTHER }
