package com.norvolio.smarttools.dn

/** Reads the current device's hardware / software specs. */
interface DeviceInfoProvider {
    /**
     * One call returns one full snapshot of all specs.
     */
    fun read(): DeviceInfo
}
