/*
 * Fixed set of categories that a LanDevice records in its kind field.
 */
package com.norvolio.smarttools.dn

enum class DeviceKind { GATEWAY, THIS_DEVICE, COMPUTER, PHONE, TV, IOT, UNKNOWN }
