/*
 * Lifecycle states of an XItem; only ACTIVE, the default, makes isActive true.
 */
package com.norvolio.smarttools.xp

enum class XOutcome { ACTIVE, USED, DISPOSED, RENEWED }
