/*
 * Lists the three kinds of money entry that a Txn can record.
 */
package com.norvolio.smarttools.ex

enum class TxnKind { EXPENSE, INCOME, TRANSFER }
