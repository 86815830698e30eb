// Stand-in state of the parent API server: accounts, households, children and the child devices loaded from stubs/seed.
package com.elnotra.parent.stub

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plain mutable holders of the stub's state, with no locking of their own; ParentApiStub's
 * handlers use them while holding its one lock. isPrimary compares the account with the first
 * entry of its household's members list, and can returns true for the primary whatever the flag. A
 * child's rule JSON starts from defaultRule, and the RULE_ sets name the fields a write may touch
 * and the type or integer range each must have.
 */
class Account(val phone: String, var password: String, var hh: Household, val memberId: String, val joinedAt: OffsetDateTime) {
    var canEditRules = true
    var canUnbind = false
    var canPay = false
    val isPrimary: Boolean get() = hh.members.firstOrNull() === this
    fun can(perm: Boolean): Boolean = isPrimary || perm
}

class Household(val id: String) {
    val members = mutableListOf<Account>()
    val children = LinkedHashMap<String, Child>()
    val events = mutableListOf<JSONObject>()
    val customQuestions = LinkedHashMap<String, JSONObject>()
    var inviteCode: String? = null
    var inviteUntil: OffsetDateTime? = null
    var parentPin: String? = null
    var familyPaidUntil: OffsetDateTime? = null
}

class Mastery(val stemHash: String, val stem: String, val subject: String, val packId: String) {
    var count = 0
    var lastQuestionId = ""
}

class Child(val id: String, var nickname: String, var ageBand: String, val birthYearMonth: String, val rule: JSONObject) {
    val installed = LinkedHashMap<String, Int>()
    val blocked = LinkedHashMap<String, JSONObject>()
    val mastery = LinkedHashMap<String, Mastery>()
}

/** One answered question, as a child device reports it. */
class QuizRec(
    val questionId: String, val packId: String, val subject: String, val knowledgePoint: String, val stem: String,
    val answerText: String, val chosenText: String, val explanation: String, val correct: Boolean,
    val inputMethod: String, val source: String, val answeredAt: OffsetDateTime,
) {
    fun toJson(): JSONObject = jo(
        "questionId" to questionId, "packId" to packId, "subject" to subject, "knowledgePoint" to knowledgePoint,
        "stem" to stem, "isCorrect" to correct, "answerText" to answerText, "chosenText" to chosenText,
        "explanation" to explanation, "inputMethod" to inputMethod, "source" to source, "answeredAt" to answeredAt.iso(),
    )
}

/** A child device: waiting in the pairing pool (hh == null) until a parent binds it with its code. */
class Device(val id: String, val code: String, val platform: String, val brand: String, val model: String, val apps: JSONArray,
             val todayStats: JSONObject, val health: JSONObject, val pastMinutes: List<Int>) {
    val records = mutableListOf<QuizRec>()
    val commands = mutableListOf<JSONObject>()
    var hh: Household? = null
    var childId: String? = null
    var locked = false
    var lastSeenAt: OffsetDateTime? = null
    var paidUntil: OffsetDateTime? = null
    var revoked = false
    val name: String get() = "$brand $model".trim()
    val todayMinutes: Int get() = todayStats.optInt("screenUseSeconds", 0) / 60

    fun toJson(): JSONObject = jo(
        "id" to id, "childId" to childId, "platform" to platform, "brand" to brand, "model" to model,
        "lastSeenAt" to (lastSeenAt?.iso() ?: ""), "installedApps" to apps, "todayStats" to todayStats,
        "permissionHealth" to health, "lockedNow" to locked, "commands" to commands.takeLast(10),
    )
}

val DEFAULT_SUBJECTS = listOf("math", "chinese", "english", "general")

fun defaultRule(): JSONObject = jo(
    "sessionMinutes" to 20, "rewardMinutes" to 10, "dailyCapMinutes" to 60, "questionsPerUnlock" to 1,
    "masteryCorrectThreshold" to 3, "emergencyPhone" to "", "exemptPeriods" to emptyList<Any>(),
    "subjects" to DEFAULT_SUBJECTS, "monitorAllAppsFallback" to true, "managedPackages" to emptyList<Any>(),
    "blockedPackages" to emptyList<Any>(), "exemptPackages" to emptyList<Any>(), "scheduleMode" to "auto",
    "weekendSessionMinutes" to 30, "weekendDailyCapMinutes" to 90, "holidaySessionMinutes" to 30,
    "holidayDailyCapMinutes" to 120, "customPeriods" to emptyList<Any>(), "appDailyLimits" to JSONObject(),
    "preferCustomQuestions" to false, "customQuestionRatio" to 50, "version" to 1,
)

/** Rule fields a PUT or batch-apply may write, with their allowed integer ranges (null: not an integer). */
val RULE_INTS = mapOf(
    "sessionMinutes" to 1..600, "rewardMinutes" to 0..600, "dailyCapMinutes" to 0..1440, "questionsPerUnlock" to 1..20,
    "masteryCorrectThreshold" to 0..20, "weekendSessionMinutes" to 1..600, "weekendDailyCapMinutes" to 0..1440,
    "holidaySessionMinutes" to 1..600, "holidayDailyCapMinutes" to 0..1440, "customQuestionRatio" to 0..100,
)
val RULE_BOOLS = setOf("monitorAllAppsFallback", "preferCustomQuestions")
val RULE_STRINGS = setOf("emergencyPhone", "scheduleMode")
val RULE_ARRAYS = setOf("exemptPeriods", "subjects", "managedPackages", "blockedPackages", "exemptPackages", "customPeriods")
