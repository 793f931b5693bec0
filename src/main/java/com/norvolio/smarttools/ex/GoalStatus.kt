/*
 * Lists the three states that Goal.status can report.
 */
package com.norvolio.smarttools.ex

enum class GoalStatus { IN_PROGRESS, COMPLETED, ON_HOLD }
