/*
 * Categories a saved clip can carry; ClipboardStore.history can filter by them.
 */
package com.norvolio.smarttools.pd

enum class ClipType { LINK, TEXT, EMAIL, PASSWORD, ADDRESS }
