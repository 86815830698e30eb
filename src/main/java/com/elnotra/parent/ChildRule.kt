/*
 * Holds a rule set as an immutable value: minute budgets, quiz settings, package lists, per-app
 * limits keyed by string, and separate weekend, holiday and custom-period schedules.
 */
package com.elnotra.parent

/**
 * Only parameters without defaults must be passed, and copy() with named arguments changes single
 * settings.
 */
data class ChildRule(
  val sessionMinutes: Int,
  val rewardMinutes: Int,
  val dailyCapMinutes: Int,
  val questionsPerUnlock: Int,
  val masteryCorrectThreshold: Int = 3,
  val emergencyPhone: String,
  val bedtimeLock: Boolean,
  val subjects: List<String>,
  val version: Int,
  val ageBand: String,
  val monitorAllAppsFallback: Boolean = true,
  val managedPackages: List<String> = emptyList(),
  val blockedPackages: List<String> = emptyList(),
  val exemptPackages: List<String> = emptyList(),
  val appDailyLimits: Map<String, Int> = emptyMap(),
  val preferCustomQuestions: Boolean = false,
  val customQuestionRatio: Int = 50,
  val scheduleMode: String = "auto",
  val weekendSessionMinutes: Int = 30,
  val weekendDailyCapMinutes: Int = 90,
  val holidaySessionMinutes: Int = 30,
  val holidayDailyCapMinutes: Int = 120,
  val customPeriods: List<CustomPeriod> = emptyList(),
)
