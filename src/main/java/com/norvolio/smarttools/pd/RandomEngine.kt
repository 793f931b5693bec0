/*
 * Contract for generating a random result from a spec and listing recent results.
 */
package com.norvolio.smarttools.pd

interface RandomEngine {
    fun generate(spec: RandomSpec): RandomResult
    fun recent(limit: Int = 12): List<RandomResult>
}
