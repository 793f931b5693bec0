/*
 * Fixed set of categories used by FarmExpense.category.
 */
package com.norvolio.smarttools.fp

enum class FarmExpenseCat { SEED, FERTILIZER, LABOUR, DIESEL, TRANSPORT, OTHER }
