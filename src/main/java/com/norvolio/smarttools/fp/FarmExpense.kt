package com.norvolio.smarttools.fp

/**
 * A farm expense logged against a crop. [photoPath] is the path of an attached photo,
 * or blank when none.
 */
data class FarmExpense(
    val id: Long,
    val category: FarmExpenseCat,
    val cropId: Long,
    val amount: Long,
    val dateMillis: Long,
    val note: String,
    val photoPath: String
) {
    val hasPhoto: Boolean get() = photoPath.isNotBlank()
}
