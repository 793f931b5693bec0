/*
 * Eight identifier constants covering battery, Wi‑Fi, speed test, IP scanner, storage and more.
 */
package com.norvolio.smarttools.dn

enum class DnId { BATTERY, WIFI, SPEED_TEST, IP_SCANNER, STORAGE, RAM, BRIGHTNESS, DEVICE_INFO }
