/*
 * Eight constants, one per tool, from document scanner to heartbeat.
 */
package com.norvolio.smarttools.cm

/** CM tool ids. */
enum class CmId {
    DOC_SCANNER,
    MAGNIFIER,
    SCREEN_RULER,
    BUBBLE_LEVEL,
    PROTRACTOR,
    SOUND_METER,
    LUX_METER,
    HEARTBEAT,
}
