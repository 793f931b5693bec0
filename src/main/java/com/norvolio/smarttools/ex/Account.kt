package com.norvolio.smarttools.ex

/**
 * A place holding money (a bank account, a card, cash in hand, a wallet), with its
 * opening balance in minor units.
 */
data class Account(val id: String, val name: String, val kind: AccountKind,
                   val openingMinor: Long, val primary: Boolean = false)
