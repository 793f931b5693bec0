/*
 * Contract to generate passwords from options, read recent history, and clear it.
 */
package com.norvolio.smarttools.pd

interface PasswordEngine {
    fun generate(options: PwFormat.Options): GeneratedPassword
    fun history(limit: Int = 10): List<GeneratedPassword>
    fun clearHistory()
}
