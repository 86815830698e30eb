/*
 * Wraps the parent app's HTTP JSON API. Each public method builds a path under baseUrl, plus a
 * JSON body for writes, and hands it to one of the private transports at the end: getJson,
 * postJsonWithError and its wrapper postJson, putJson, or deleteJson. Those transports attach the
 * bearer token, use five-second connect and read timeouts, and turn network errors, non-2xx codes
 * and unparsable replies into null, false or an error code instead of throwing. The public method
 * then maps the reply into model objects, filling missing fields with fixed defaults. The client
 * holds no state besides baseUrl and takes the token on every call; the calls block, and Android
 * refuses network I/O on the main thread, so callers must run them on a background thread.
 */
package com.elnotra.parent

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl is joined to each path by plain string concatenation, so it should hold scheme and host
 * without a trailing slash; a baseUrl ending in a slash plus /api/v1/events would give a double
 * slash. fetchBitmap alone can bypass it, for absolute URLs.
 */
class ParentApiClient(private val baseUrl: String) {

    /** 密码登录：返回 (token, 错误码)；登录失败时 token 为 null */
    fun loginWithPassword(phone: String, password: String): Pair<String?, String?> {
        // The password travels in the POST body, never in the URL, and no token is sent, since the
        // caller has none yet.
        val payload = JSONObject().put("phone", phone).put("password", password)
        val (res, err) = postJsonWithError("/api/v1/auth/password/login", payload, null)
        // A 2xx reply whose token is missing or blank yields (null, null), with no token and no
        // error code, so callers must treat a null token as failure even when the error is null.
        // On a failed request the error holds the code from postJsonWithError.
        val token = res?.optString("token")?.takeIf { it.isNotBlank() }
        return token to err
    }

    /**
     * Returns an empty list both when the request fails and when there are no events, so the two
     * cases cannot be told apart here. count defaults to 1, which makes listEvents add no
     * multiplier suffix for that item.
     */
    fun listEventItems(token: String): List<EventItem> {
        val res = getJson("/api/v1/events", token) ?: return emptyList()
        val arr = res.optJSONArray("events") ?: return emptyList()
        val out = mutableListOf<EventItem>()
        for (i in 0 until arr.length()) {
            // getJSONObject throws JSONException when an element is not an object; nothing here
            // catches it, so one malformed entry makes the whole call throw instead of returning a
            // partial list.
            val o = arr.getJSONObject(i)
            out.add(
                EventItem(
                    id = o.optString("id", ""),
                    type = o.optString("type", "generic"),
                    category = o.optString("category", "security"),
                    level = o.optString("level", "normal"),
                    message = o.optString("message", ""),
                    count = o.optInt("count", 1),
                    createdAt = o.optString("createdAt", ""),
                )
            )
        }
        return out
    }

    /** 返回事件文本，附带命中次数。 */
    fun listEvents(token: String): List<String> =
        listEventItems(token).map { "${it.message}${if (it.count > 1) " (×${it.count})" else ""}" }

    /**
     * true for any 2xx status, false for any other status or exception, through deleteJson.
     */
    fun deleteAccount(token: String): Boolean {
        return deleteJson("/api/v1/account", token)
    }

    /**
     * Makes three independent GET requests (today's report, the week's report and the child's
     * rule) and merges them. Any of them may fail and come back null; each field then falls back
     * on its own, so a partly failed fetch still gives a report with zero minutes, a 60-minute
     * cap, null accuracy or empty lists. Only JSON exceptions from the strict get calls below
     * escape to the caller.
     */
    fun fetchChildReport(token: String, childId: String): ChildReport {
        val today = getJson("/api/v1/report/today?childId=$childId", token)
        val week = getJson("/api/v1/report/week?childId=$childId", token)
        val rule = getJson("/api/v1/rules/$childId", token)
        val usage = today?.optJSONObject("usage")
        val ruleObj = rule?.optJSONObject("rule")
        val quiz = today?.optJSONObject("quiz")
        // Two levels of fallback: a missing usage object gives 0 through the elvis, and a usage
        // object without totalMinutes gives 0 through optInt. The cap comes from the rules
        // endpoint, not from the today report, and defaults to 60 the same way.
        val usedMin = usage?.optInt("totalMinutes", 0) ?: 0
        val capMin = ruleObj?.optInt("dailyCapMinutes", 60) ?: 60
        val answered = quiz?.optInt("answeredCount", 0) ?: 0
        // An absent accuracy or one holding JSON null maps to the sentinel -1.0, which becomes a
        // null percentage rather than 0%. Otherwise the fraction is scaled and truncated: 0.876
        // gives 87.6 and then 87, and 1.0 gives 100.
        val accRaw = if (quiz != null && !quiz.isNull("accuracy")) quiz.optDouble("accuracy", -1.0) else -1.0
        val accPct = if (accRaw >= 0) (accRaw * 100).toInt() else null

        // Weak points prefer the week summary and fall back to today's quiz only when the week
        // array is absent. An empty week array is not null, so it is used as is and the quiz list
        // is ignored. subjectBreakdown and wrongRecords below use the same order.
        val weakArr = week?.optJSONObject("summary")?.optJSONArray("weakKnowledgePoints")
            ?: quiz?.optJSONArray("weakKnowledgePoints")
        val weakPoints = buildList {
            if (weakArr != null) {
                for (i in 0 until weakArr.length()) {
                    // knowledgePoint, total, wrong and errorRate are read with strict getters,
                    // which throw JSONException when a key is missing. Unlike the other lists
                    // here, one incomplete weak-point entry makes fetchChildReport throw.
                    val w = weakArr.getJSONObject(i)
                    add(
                        WeakPoint(
                            knowledgePoint = w.getString("knowledgePoint"),
                            total = w.getInt("total"),
                            wrong = w.getInt("wrong"),
                            errorRate = w.getDouble("errorRate"),
                            subject = w.optString("subject", "general"),
                        )
                    )
                }
            }
        }
        // The daily trend comes only from the week report, so a failed week request leaves it
        // empty. Each day's date is read strictly.
        val trendDays = buildList {
            val daysArr = week?.optJSONArray("days")
            if (daysArr != null) {
                for (i in 0 until daysArr.length()) {
                    val d = daysArr.getJSONObject(i)
                    add(
                        DayTrend(
                            date = d.getString("date"),
                            totalMinutes = d.optInt("totalMinutes", 0),
                            answeredCount = d.optInt("answeredCount", 0),
                        )
                    )
                }
            }
        }
        // Recent answer records come only from today's quiz object, with no week fallback; a
        // missing isCorrect counts as false.
        val recentRecords = buildList {
            val recentArr = quiz?.optJSONArray("recentRecords")
            if (recentArr != null) {
                for (i in 0 until recentArr.length()) {
                    val r = recentArr.getJSONObject(i)
                    add(
                        QuizRecordItem(
                            stem = r.optString("stem", ""),
                            isCorrect = r.optBoolean("isCorrect", false),
                            inputMethod = r.optString("inputMethod", "touch"),
                            answeredAt = r.optString("answeredAt", ""),
                            source = r.optString("source", "platform"),
                        )
                    )
                }
            }
        }

        // Per-subject accuracy defaults to 0.0 when absent, so a subject without the field shows
        // zero accuracy, unlike the overall accuracy above, which becomes null.
        val subjectBreakdown = buildList {
            val sbArr = week?.optJSONObject("summary")?.optJSONArray("subjectBreakdown")
                ?: quiz?.optJSONArray("subjectBreakdown")
            if (sbArr != null) {
                for (i in 0 until sbArr.length()) {
                    val item = sbArr.getJSONObject(i)
                    add(
                        SubjectStat(
                            subject = item.optString("subject", "general"),
                            total = item.optInt("total", 0),
                            correct = item.optInt("correct", 0),
                            accuracy = item.optDouble("accuracy", 0.0),
                        )
                    )
                }
            }
        }

        // Every wrong-record field is read leniently, so entries with missing keys become items
        // with empty strings instead of exceptions.
        val wrongRecords = buildList {
            val wrArr = week?.optJSONObject("summary")?.optJSONArray("wrongRecords")
                ?: quiz?.optJSONArray("wrongRecords")
            if (wrArr != null) {
                for (i in 0 until wrArr.length()) {
                    val w = wrArr.getJSONObject(i)
                    add(
                        WrongQuestionItem(
                            questionId = w.optString("questionId", ""),
                            subject = w.optString("subject", "general"),
                            knowledgePoint = w.optString("knowledgePoint", ""),
                            stem = w.optString("stem", ""),
                            answerText = w.optString("answerText", ""),
                            explanation = w.optString("explanation", ""),
                            answeredAt = w.optString("answeredAt", ""),
                            source = w.optString("source", "platform"),
                        )
                    )
                }
            }
        }

        return ChildReport(
            usedMinutes = usedMin,
            dailyCapMinutes = capMin,
            answeredCount = answered,
            accuracyPercent = accPct,
            weakPoints = weakPoints,
            weekDays = trendDays,
            recentRecords = recentRecords,
            subjectBreakdown = subjectBreakdown,
            wrongRecords = wrongRecords,
        )
    }

    /**
     * Issues one GET for the list, then one today-report GET per child, so n children cost n + 1
     * sequential requests, each with its own five-second timeouts. A failed per-child request does
     * not drop the child; its stats fall back to 0 minutes, a 60-minute cap and null accuracy.
     */
    fun listChildren(token: String): List<ChildItem> {
        val res = getJson("/api/v1/children", token) ?: return emptyList()
        val arr = res.optJSONArray("children") ?: return emptyList()
        val out = mutableListOf<ChildItem>()
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            // id and nickname are both read strictly, so a child entry lacking either makes the
            // whole call throw JSONException.
            val childId = c.getString("id")
            val today = getJson("/api/v1/report/today?childId=$childId", token)
            val usage = today?.optJSONObject("usage")
            // Here the cap comes from a rule object inside the today report, whereas
            // fetchChildReport reads the separate rules endpoint.
            val rule = today?.optJSONObject("rule")
            val quiz = today?.optJSONObject("quiz")
            // Same sentinel scheme as fetchChildReport: a null or missing accuracy becomes -1.0
            // and then a null percentage, while 0.5 becomes 50.
            val accuracyRaw = quiz?.let { if (it.isNull("accuracy")) -1.0 else it.optDouble("accuracy", -1.0) } ?: -1.0
            out.add(
                ChildItem(
                    id = childId,
                    nickname = c.getString("nickname"),
                    ageBand = c.optString("ageBand", "4-6"),
                    usedMinutes = usage?.optInt("totalMinutes", 0) ?: 0,
                    dailyCapMinutes = rule?.optInt("dailyCapMinutes", 60) ?: 60,
                    answeredCount = quiz?.optInt("answeredCount", 0) ?: 0,
                    accuracyPercent = if (accuracyRaw >= 0) (accuracyRaw * 100).toInt() else null,
                )
            )
        }
        return out
    }

    /**
     * Reports only whether a child was created. It fails in the same cases as
     * createChildReturning, including a reply without an id.
     */
    fun createChild(token: String, nickname: String, ageBand: String): Boolean {
        return createChildReturning(token, nickname, ageBand) != null
    }

    fun createChildReturning(token: String, nickname: String, ageBand: String): ChildItem? {
        // birthYearMonth is a fixed literal, sent for every child whatever ageBand is chosen.
        val payload = JSONObject()
            .put("nickname", nickname)
            .put("birthYearMonth", "2020-01")
            .put("ageBand", ageBand)
        // Returns null for a failed request, for a reply without a child object, and for a blank
        // id below, so callers get an item only when its id can be used in later paths.
        val res = postJson("/api/v1/children", payload, token) ?: return null
        val child = res.optJSONObject("child") ?: return null
        val id = child.optString("id", "")
        if (id.isBlank()) return null
        // Nickname and ageBand prefer the server's values and fall back on what was sent; the
        // other ChildItem fields are not set here.
        return ChildItem(
            id = id,
            nickname = child.optString("nickname", nickname),
            ageBand = child.optString("ageBand", ageBand),
        )
    }

    /**
     * 配对向导安全采纳：先拉取完整 rule，仅覆盖向导可调字段，保留 managedPackages / 分时 / 应用限额 / 出题偏好等。
     */
    fun confirmWizardRule(
        token: String,
        childId: String,
        ageBand: String,
        sessionMinutes: Int,
        dailyCapMinutes: Int,
        questionsPerUnlock: Int,
        rewardMinutes: Int,
    ): Boolean {
        // This is a read, then a write. Only the wizard's numbers come from the arguments; every
        // other field is copied from the current rule. If the read fails, nothing is written and
        // false is returned, so the child's package lists, periods and app limits are kept. The
        // read and the write are separate requests, so a rule change saved between them is
        // overwritten.
        val existing = getChildRule(token, childId) ?: return false
        // The wizard's numbers come from the arguments and every other field is copied from the
        // read, but an empty subjects list is replaced by the four default subjects. bedtimeLock
        // is only a flag derived from the read, so updateChildRule writes back its single fixed
        // exempt window when any exempt period existed, and none otherwise. version and ageBand
        // from the read are not sent.
        return updateChildRule(
            token = token,
            childId = childId,
            session = sessionMinutes,
            reward = rewardMinutes,
            cap = dailyCapMinutes,
            questionsPerUnlock = questionsPerUnlock,
            emergencyPhone = existing.emergencyPhone,
            bedtimeLock = existing.bedtimeLock,
            subjects = existing.subjects.takeIf { it.isNotEmpty() }
                ?: listOf("math", "chinese", "english", "general"),
            monitorAllAppsFallback = existing.monitorAllAppsFallback,
            managedPackages = existing.managedPackages,
            blockedPackages = existing.blockedPackages,
            exemptPackages = existing.exemptPackages,
            scheduleMode = existing.scheduleMode,
            weekendSessionMinutes = existing.weekendSessionMinutes,
            weekendDailyCapMinutes = existing.weekendDailyCapMinutes,
            holidaySessionMinutes = existing.holidaySessionMinutes,
            holidayDailyCapMinutes = existing.holidayDailyCapMinutes,
            customPeriods = existing.customPeriods,
            appDailyLimits = existing.appDailyLimits,
            preferCustomQuestions = existing.preferCustomQuestions,
            customQuestionRatio = existing.customQuestionRatio,
            masteryCorrectThreshold = existing.masteryCorrectThreshold,
        )
    }

    /**
     * true only for a 2xx status; the reply body is ignored.
     */
    fun deleteChild(token: String, childId: String): Boolean =
        deleteJson("/api/v1/children/$childId", token)

    /**
     * Applies one rule to several children in a single POST and returns the server's updatedCount.
     * It sends no package lists, schedules or limits, and returns 0 both on failure and when
     * nothing was updated.
     */
    fun batchApplyRules(
        token: String,
        childIds: List<String>,
        session: Int,
        reward: Int,
        cap: Int,
        emergencyPhone: String = "",
        bedtimeLock: Boolean = false,
        subjects: List<String> = listOf("math", "chinese", "english", "general"),
        questionsPerUnlock: Int = 1,
        masteryCorrectThreshold: Int = 3,
    ): Int {
        // bedtimeLock becomes exactly one exempt period, starting at 21:00 and ending at 07:00.
        // With the flag off, an empty array is sent rather than leaving the key out.
        val exemptPeriods = JSONArray()
        if (bedtimeLock) {
            exemptPeriods.put(
                JSONObject()
                    .put("startHour", 21)
                    .put("startMinute", 0)
                    .put("endHour", 7)
                    .put("endMinute", 0)
            )
        }
        val payload = JSONObject()
            .put("childIds", JSONArray(childIds))
            .put(
                "rule",
                JSONObject()
                    .put("sessionMinutes", session)
                    .put("rewardMinutes", reward)
                    .put("dailyCapMinutes", cap)
                    .put("emergencyPhone", emergencyPhone)
                    .put("exemptPeriods", exemptPeriods)
                    .put("subjects", JSONArray(subjects))
                    .put("questionsPerUnlock", questionsPerUnlock)
                    .put("masteryCorrectThreshold", masteryCorrectThreshold)
            )
        val res = postJson("/api/v1/rules/batch-apply", payload, token) ?: return 0
        return res.optInt("updatedCount", 0)
    }

    /** @return pair(ok, errorCode) */
    fun bindDevice(token: String, code: String, childId: String?): Pair<Boolean, String?> {
        val payload = JSONObject().put("code", code).put("role", "child")
        // role is always child. When childId is null it is sent as JSON null, so the key is
        // present either way; passing a Kotlin null to JSONObject.put would remove the key
        // instead.
        if (childId != null) payload.put("childId", childId) else payload.put("childId", JSONObject.NULL)
        val res = postJsonWithError("/api/v1/devices/bind", payload, token)
        // Success means any 2xx reply whatever its body; on failure the error code from
        // postJsonWithError is passed through unchanged.
        if (res.first != null) return true to null
        return false to res.second
    }

    /**
     * One GET returns the devices with their installed apps, today's stats and permission health
     * embedded, so no per-device requests are made. Empty list on failure.
     */
    fun listDevices(token: String): List<DeviceItem> {
        val res = getJson("/api/v1/devices", token) ?: return emptyList()
        val arr = res.optJSONArray("devices") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val d = arr.getJSONObject(i)
                val apps = mutableListOf<InstalledAppItem>()
                val appsArr = d.optJSONArray("installedApps")
                if (appsArr != null) {
                    for (j in 0 until appsArr.length()) {
                        // Non-object entries and entries with a blank package name are skipped.
                        // appName defaults to the trimmed package name.
                        val a = appsArr.optJSONObject(j) ?: continue
                        val pkg = a.optString("packageName", "").trim()
                        if (pkg.isNotEmpty()) {
                            apps += InstalledAppItem(
                                packageName = pkg,
                                appName = a.optString("appName", pkg),
                            )
                        }
                    }
                }
                val todayStats = d.optJSONObject("todayStats")
                val health = d.optJSONObject("permissionHealth")
                // optString gives an empty string for a missing childId and the text null when the
                // field holds JSON null, so both become Kotlin null. Each permission flag is null
                // when its key is absent, which lets the UI tell not reported from false. The four
                // second counters default to 0 when todayStats is missing.
                add(
                    DeviceItem(
                        id = d.getString("id"),
                        childId = d.optString("childId").let { if (it.isBlank() || it == "null") null else it },
                        platform = d.optString("platform", "phone"),
                        brand = d.optString("brand", ""),
                        model = d.optString("model", ""),
                        lastSeenAt = d.optString("lastSeenAt", ""),
                        installedApps = apps,
                        todayScreenUseSec = todayStats?.optInt("screenUseSeconds", 0) ?: 0,
                        todayQuizSec = todayStats?.optInt("quizSeconds", 0) ?: 0,
                        todayTotalScreenSec = todayStats?.optInt("totalScreenSeconds", 0) ?: 0,
                        todayManagedSec = todayStats?.optInt("managedSeconds", 0) ?: 0,
                        overlayGranted = health?.takeIf { it.has("overlayGranted") }?.optBoolean("overlayGranted"),
                        usageStatsGranted = health?.takeIf { it.has("usageStatsGranted") }?.optBoolean("usageStatsGranted"),
                        accessibilityGranted = health?.takeIf { it.has("accessibilityGranted") }?.optBoolean("accessibilityGranted"),
                        deviceOwnerActive = health?.takeIf { it.has("deviceOwnerActive") }?.optBoolean("deviceOwnerActive"),
                        lockedNow = d.optBoolean("lockedNow", false),
                    )
                )
            }
        }
    }

    /**
     * minutes goes inside payload for every action, 15 by default. true means only that the
     * command request got a 2xx reply.
     */
    fun sendCommand(token: String, deviceId: String, action: String, minutes: Int = 15): Boolean {
        val payload = JSONObject()
            .put("action", action)
            .put("payload", JSONObject().put("minutes", minutes))
        return postJson("/api/v1/devices/$deviceId/command", payload, token) != null
    }

    /** 远程触发答题练习 */
    fun sendPracticeCommand(token: String, deviceId: String, count: Int, subjects: List<String>): Boolean {
        // count is clamped before sending, so 0 becomes 1 and 250 becomes 100. subjects go as a
        // JSON array, possibly empty, to the same command endpoint as sendCommand with action
        // START_PRACTICE.
        val payload = JSONObject()
            .put("action", "START_PRACTICE")
            .put(
                "payload",
                JSONObject()
                    .put("count", count.coerceIn(1, 100))
                    .put("subjects", JSONArray(subjects))
            )
        return postJson("/api/v1/devices/$deviceId/command", payload, token) != null
    }

    fun unbindDevice(token: String, deviceId: String): Boolean {
        return deleteJson("/api/v1/devices/$deviceId", token)
    }

    /**
     * Returns null only when the request fails. A reply without householdId gives an empty id, and
     * one without members gives empty lists. members holds display lines and membersDetail the
     * parsed records; both are filled in the same loop, so index i names the same member in each.
     */
    fun getHousehold(token: String): HouseholdInfo? {
        val res = getJson("/api/v1/household", token) ?: return null
        val hhId = res.optString("householdId", "")
        val membersArr = res.optJSONArray("members")
        val members = mutableListOf<String>()
        val membersDetail = mutableListOf<HouseholdMember>()
        if (membersArr != null) {
            for (i in 0 until membersArr.length()) {
                val m = membersArr.getJSONObject(i)
                val phone = m.optString("phone", "")
                val isPrimary = m.optBoolean("isPrimary", false)
                val isSelf = m.optBoolean("isSelf", false)
                // Each display line is the phone, then a self tag when isSelf, then a separator
                // and a role label chosen by isPrimary.
                val tag = if (isSelf) "(我)" else ""
                val role = if (isPrimary) "主账号" else "协同家长"
                members.add("$phone$tag · $role")
                // Without a permissions object or a given key, canEditRules defaults to true while
                // canUnbind and canPay follow isPrimary. A primary member therefore defaults to
                // all three rights, and any other member to rule editing only.
                val perm = m.optJSONObject("permissions")
                membersDetail.add(
                    HouseholdMember(
                        id = m.optString("id", ""),
                        phone = phone,
                        isPrimary = isPrimary,
                        isSelf = isSelf,
                        canEditRules = perm?.optBoolean("canEditRules", true) ?: true,
                        canUnbind = perm?.optBoolean("canUnbind", isPrimary) ?: isPrimary,
                        canPay = perm?.optBoolean("canPay", isPrimary) ?: isPrimary,
                    )
                )
            }
        }
        // The invite code is null when the field holds JSON null, is missing (optString then gives
        // an empty string) or is blank.
        val activeCode = if (res.isNull("activeInviteCode")) null else res.optString("activeInviteCode").ifBlank { null }
        return HouseholdInfo(hhId, members, activeCode, membersDetail)
    }

    /**
     * All three flags are sent on every call; true means a 2xx reply.
     */
    fun updateMemberPermissions(
        token: String,
        memberId: String,
        canEditRules: Boolean,
        canUnbind: Boolean,
        canPay: Boolean,
    ): Boolean {
        val payload = JSONObject()
            .put("memberId", memberId)
            .put("canEditRules", canEditRules)
            .put("canUnbind", canUnbind)
            .put("canPay", canPay)
        return postJson("/api/v1/household/member-permissions", payload, token) != null
    }

    /**
     * true only for a 2xx reply; the body is ignored.
     */
    fun removeHouseholdMember(token: String, memberId: String): Boolean {
        val payload = JSONObject().put("memberId", memberId)
        return postJson("/api/v1/household/remove-member", payload, token) != null
    }

    /**
     * Posts an empty JSON object. Returns null both when the request fails and when the reply
     * carries a missing or blank code.
     */
    fun createHouseholdInvite(token: String): String? {
        val res = postJson("/api/v1/household/invite", JSONObject(), token) ?: return null
        return res.optString("code").ifBlank { null }
    }

    /**
     * ok is true for any 2xx reply; the second value is the error code and is null on success.
     */
    fun joinHousehold(token: String, code: String): Pair<Boolean, String?> {
        val payload = JSONObject().put("code", code)
        val res = postJsonWithError("/api/v1/household/join", payload, token)
        return (res.first != null) to res.second
    }

    /**
     * Empty list on failure.
     */
    fun listSubscriptions(token: String): List<DeviceSubscription> {
        val res = getJson("/api/v1/subscriptions", token) ?: return emptyList()
        val arr = res.optJSONArray("subscriptions") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // deviceId is read strictly, so an entry without it makes the call throw. Every
                // other field has a default, such as status pending_payment and a monthly price of
                // 19.9 when the server omits them.
                val o = arr.getJSONObject(i)
                add(
                    DeviceSubscription(
                        deviceId = o.getString("deviceId"),
                        deviceName = o.optString("deviceName", "已绑定设备"),
                        status = o.optString("status", "pending_payment"),
                        daysRemaining = o.optInt("daysRemaining", 0),
                        monthlyPriceRmb = o.optDouble("monthlyPriceRmb", 19.9),
                        refundGuaranteeEligible = o.optBoolean("refundGuaranteeEligible", true),
                    )
                )
            }
        }
    }

    fun listMyOrders(token: String): List<ParentOrderItem> {
        val res = getJson("/api/v1/orders", token) ?: return emptyList()
        val arr = res.optJSONArray("orders") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // amount falls back first to amountRmb and then to 0.0, so replies using either
                // key give the same value.
                val o = arr.getJSONObject(i)
                add(
                    ParentOrderItem(
                        id = o.optString("id", ""),
                        deviceId = o.optString("deviceId", ""),
                        scope = o.optString("scope", "device"),
                        paymentChannel = o.optString("paymentChannel", "personal"),
                        months = o.optInt("months", 1),
                        amount = o.optDouble("amount", o.optDouble("amountRmb", 0.0)),
                        guaranteeEndsAt = o.optString("guaranteeEndsAt", ""),
                        canRefund = o.optBoolean("canRefund", false),
                        guaranteeDaysLeft = o.optInt("guaranteeDaysLeft", 0),
                        refundStatus = o.optString("refundStatus", "none"),
                        refundReason = o.optString("refundReason", ""),
                        refundDueAt = o.optString("refundDueAt", ""),
                        createdAt = o.optString("createdAt", ""),
                    )
                )
            }
        }
    }

    fun createPersonalOrder(
        token: String,
        scope: String,
        deviceId: String?,
        months: Int,
        channel: String,
    ): Pair<PersonalPaymentOrder?, String?> {
        val payload = JSONObject()
            .put("scope", scope)
            .put("months", months)
            .put("channel", channel)
        // deviceId is left out when null or blank, so the request then carries only scope, months
        // and channel.
        if (!deviceId.isNullOrBlank()) payload.put("deviceId", deviceId)
        val res = postJsonWithError("/api/v1/payments/personal-order", payload, token)
        // A failed request returns its error code unchanged, with no order.
        val data = res.first ?: return null to res.second
        // A 2xx reply without an order object is reported as INVALID_RESPONSE, so every null order
        // returned here comes with a non-null error.
        val order = data.optJSONObject("order") ?: return null to "INVALID_RESPONSE"
        // The order id is read strictly and throws JSONException when missing. The payment URLs
        // and sentinelOnline are read from the top level of the reply, beside order, not from
        // inside it.
        return PersonalPaymentOrder(
            id = order.getString("id"),
            shortCode = order.optString("shortCode", ""),
            channel = order.optString("channel", channel),
            baseAmount = order.optDouble("baseAmount", 0.0),
            payAmount = order.optDouble("payAmount", 0.0),
            discountAmount = order.optDouble("discountAmount", 0.0),
            status = order.optString("status", "pending_pay"),
            expiresAt = order.optString("expiresAt", ""),
            alipayDirectUrl = data.optString("alipayDirectUrl", ""),
            qrImageUrl = data.optString("qrImageUrl", ""),
            sentinelOnline = data.optBoolean("sentinelOnline", false),
        ) to null
    }

    /**
     * Returns null when the request fails or the reply has no order. Otherwise it pairs the order
     * status, pending_pay by default, with the top-level sentinelOnline flag. Each call is a
     * single GET, so any repeated polling is left to the caller.
     */
    fun pollPersonalOrderStatus(token: String, orderId: String): Pair<String, Boolean>? {
        val res = getJson("/api/v1/payments/personal-orders/$orderId", token) ?: return null
        val order = res.optJSONObject("order") ?: return null
        return order.optString("status", "pending_pay") to res.optBoolean("sentinelOnline", false)
    }

    /** @return (ok, provisionalGranted) */
    fun markPersonalOrderPaid(token: String, orderId: String, note: String = ""): Pair<Boolean, Boolean> {
        val payload = JSONObject().put("note", note)
        // A failed request gives (false, false). A 2xx reply gives true plus provisionalGranted,
        // which defaults to false. The note is sent even when empty.
        val res = postJson("/api/v1/payments/personal-orders/$orderId/mark-paid", payload, token) ?: return false to false
        return true to res.optBoolean("provisionalGranted", false)
    }

    /**
     * The payout details go into the body as given; ok is true for any 2xx reply, and the error
     * code is passed through.
     */
    fun requestOrderRefund(
        token: String,
        orderId: String,
        reason: String,
        payoutAccount: String,
        payoutNameHint: String,
    ): Pair<Boolean, String?> {
        val payload = JSONObject()
            .put("reason", reason)
            .put("payoutAccount", payoutAccount)
            .put("payoutNameHint", payoutNameHint)
        val res = postJsonWithError("/api/v1/orders/$orderId/refund-request", payload, token)
        return (res.first != null) to res.second
    }

    /**
     * Values beginning with http, which includes https, are used as full URLs; anything else is
     * taken as a path under baseUrl. No token is sent. The return inside runCatching leaves
     * fetchBitmap at once with null for a non-2xx status, exceptions also give null, and
     * BitmapFactory returns null for data it cannot decode.
     */
    fun fetchBitmap(urlOrPath: String): Bitmap? = runCatching {
        val fullUrl = if (urlOrPath.startsWith("http")) urlOrPath else "$baseUrl$urlOrPath"
        val conn = URL(fullUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        if (conn.responseCode !in 200..299) return null
        conn.inputStream.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    /**
     * Per-device checkout sends deviceId and months but no scope, while checkoutFamilySubscription
     * posts to the same endpoint with scope family and no deviceId. Both return true for any 2xx
     * reply.
     */
    fun checkoutSubscription(token: String, deviceId: String, months: Int): Boolean {
        val payload = JSONObject().put("deviceId", deviceId).put("months", months)
        return postJson("/api/v1/subscriptions/checkout", payload, token) != null
    }

    fun checkoutFamilySubscription(token: String, months: Int): Boolean {
        val payload = JSONObject()
            .put("scope", "family")
            .put("months", months)
        return postJson("/api/v1/subscriptions/checkout", payload, token) != null
    }

    /**
     * The PIN is sent as given; its length and characters are not checked here.
     */
    fun updateHouseholdParentPin(token: String, pin: String): Boolean {
        val payload = JSONObject().put("pin", pin)
        return postJson("/api/v1/household/parent-pin", payload, token) != null
    }

    /**
     * Returns null when the request fails or the reply has no rule object. Otherwise every field
     * has a default, so a sparse rule still yields a complete ChildRule. confirmWizardRule relies
     * on this read before writing back through updateChildRule.
     */
    fun getChildRule(token: String, childId: String): ChildRule? {
        // Local helper for string arrays: it trims each element and drops empty ones, so a, a
        // blank and ' b ' give [a, b]. A missing key gives an empty list.
        fun JSONObject.strList(key: String): List<String> {
            val a = optJSONArray(key) ?: return emptyList()
            val out = mutableListOf<String>()
            for (i in 0 until a.length()) {
                a.optString(i, "").trim().takeIf { it.isNotEmpty() }?.let { out.add(it) }
            }
            return out
        }
        val res = getJson("/api/v1/rules/$childId", token) ?: return null
        val rule = res.optJSONObject("rule") ?: return null
        // ageBand is read from the top level of the reply, beside rule, not from inside it.
        val ageBand = res.optString("ageBand", "4-6")
        val subjList = mutableListOf<String>()
        val arr = rule.optJSONArray("subjects")
        if (arr != null) {
            // subjects get the same trim-and-drop treatment; if none remain, the four default
            // subjects are used further down.
            for (i in 0 until arr.length()) arr.optString(i, "").trim().takeIf { it.isNotEmpty() }?.let { subjList.add(it) }
        }
        val exempt = rule.optJSONArray("exemptPeriods")
        // The exempt periods are reduced to a flag: any non-empty array reads as bedtimeLock true,
        // whatever its times, and updateChildRule writes the flag back as its one fixed window.
        val lockBedtime = (exempt?.length() ?: 0) > 0
        val customPeriods = buildList {
            val cpArr = rule.optJSONArray("customPeriods")
            if (cpArr != null) {
                for (i in 0 until cpArr.length()) {
                    // Non-object entries are skipped. A period without an id gets one from its
                    // array position, so the third entry becomes p_2. A missing enabled reads as
                    // false.
                    val cp = cpArr.optJSONObject(i) ?: continue
                    add(
                        CustomPeriod(
                            id = cp.optString("id", "p_$i"),
                            label = cp.optString("label", "休息时段"),
                            start = cp.optString("start", "21:00"),
                            end = cp.optString("end", "07:00"),
                            enabled = cp.optBoolean("enabled", false),
                        )
                    )
                }
            }
        }
        // Only positive limits are kept: {a: 30, b: 0} gives {a: 30}, and a non-numeric value
        // reads as 0 and is dropped.
        val appDailyLimits = buildMap {
            val obj = rule.optJSONObject("appDailyLimits")
            if (obj != null) {
                obj.keys().forEach { k ->
                    val v = obj.optInt(k, 0)
                    if (v > 0) put(k, v)
                }
            }
        }
        // Two values are clamped after reading: questionsPerUnlock to 1..10, so 0 becomes 1 and 15
        // becomes 10, and masteryCorrectThreshold to 0..20. The other numbers are taken as sent.
        return ChildRule(
            sessionMinutes = rule.optInt("sessionMinutes", 20),
            rewardMinutes = rule.optInt("rewardMinutes", 10),
            dailyCapMinutes = rule.optInt("dailyCapMinutes", 60),
            questionsPerUnlock = rule.optInt("questionsPerUnlock", 1).coerceIn(1, 10),
            masteryCorrectThreshold = rule.optInt("masteryCorrectThreshold", 3).coerceIn(0, 20),
            emergencyPhone = rule.optString("emergencyPhone", ""),
            bedtimeLock = lockBedtime,
            subjects = subjList.ifEmpty { listOf("math", "chinese", "english", "general") },
            version = rule.optInt("version", 1),
            ageBand = ageBand,
            monitorAllAppsFallback = rule.optBoolean("monitorAllAppsFallback", true),
            managedPackages = rule.strList("managedPackages"),
            blockedPackages = rule.strList("blockedPackages"),
            exemptPackages = rule.strList("exemptPackages"),
            appDailyLimits = appDailyLimits,
            preferCustomQuestions = rule.optBoolean("preferCustomQuestions", false),
            customQuestionRatio = rule.optInt("customQuestionRatio", 50),
            scheduleMode = rule.optString("scheduleMode", "auto"),
            weekendSessionMinutes = rule.optInt("weekendSessionMinutes", 30),
            weekendDailyCapMinutes = rule.optInt("weekendDailyCapMinutes", 90),
            holidaySessionMinutes = rule.optInt("holidaySessionMinutes", 30),
            holidayDailyCapMinutes = rule.optInt("holidayDailyCapMinutes", 120),
            customPeriods = customPeriods,
        )
    }

    /**
     * Writes the rule with PUT. The required fields and the three package lists are sent on every
     * call, so leaving a package-list argument at its default sends an empty array; only the
     * nullable fields after them can be left out of the body.
     */
    fun updateChildRule(
        token: String,
        childId: String,
        session: Int,
        reward: Int,
        cap: Int,
        questionsPerUnlock: Int,
        emergencyPhone: String,
        bedtimeLock: Boolean,
        subjects: List<String>,
        monitorAllAppsFallback: Boolean = true,
        managedPackages: List<String> = emptyList(),
        blockedPackages: List<String> = emptyList(),
        exemptPackages: List<String> = emptyList(),
        // 高级选项：null 表示不写入该字段
        scheduleMode: String? = null,
        weekendSessionMinutes: Int? = null,
        weekendDailyCapMinutes: Int? = null,
        holidaySessionMinutes: Int? = null,
        holidayDailyCapMinutes: Int? = null,
        customPeriods: List<CustomPeriod>? = null,
        appDailyLimits: Map<String, Int>? = null,
        preferCustomQuestions: Boolean? = null,
        customQuestionRatio: Int? = null,
        masteryCorrectThreshold: Int? = null,
    ): Boolean {
        // Same fixed window as batchApplyRules: one period when bedtimeLock is set, an empty array
        // otherwise.
        val exemptPeriods = JSONArray()
        if (bedtimeLock) {
            exemptPeriods.put(
                JSONObject()
                    .put("startHour", 21)
                    .put("startMinute", 0)
                    .put("endHour", 7)
                    .put("endMinute", 0)
            )
        }
        val payload = JSONObject()
            .put("sessionMinutes", session)
            .put("rewardMinutes", reward)
            .put("dailyCapMinutes", cap)
            .put("questionsPerUnlock", questionsPerUnlock)
            .put("emergencyPhone", emergencyPhone)
            .put("exemptPeriods", exemptPeriods)
            .put("subjects", JSONArray(subjects))
            .put("monitorAllAppsFallback", monitorAllAppsFallback)
            .put("managedPackages", JSONArray(managedPackages))
            .put("blockedPackages", JSONArray(blockedPackages))
            .put("exemptPackages", JSONArray(exemptPackages))
        // 仅在调用方传入非 null 值时才写入字段
        scheduleMode?.let { payload.put("scheduleMode", it) }
        weekendSessionMinutes?.let { payload.put("weekendSessionMinutes", it) }
        weekendDailyCapMinutes?.let { payload.put("weekendDailyCapMinutes", it) }
        holidaySessionMinutes?.let { payload.put("holidaySessionMinutes", it) }
        holidayDailyCapMinutes?.let { payload.put("holidayDailyCapMinutes", it) }
        // An empty customPeriods list is not null, so it writes an empty array; only null leaves
        // the key out.
        customPeriods?.let { cps ->
            val arr = JSONArray()
            cps.forEach { cp ->
                arr.put(
                    JSONObject()
                        .put("id", cp.id)
                        .put("label", cp.label)
                        .put("start", cp.start)
                        .put("end", cp.end)
                        .put("enabled", cp.enabled)
                )
            }
            payload.put("customPeriods", arr)
        }
        appDailyLimits?.let { limits ->
            val obj = JSONObject()
            // Non-positive limits are dropped before sending, matching getChildRule's read. An
            // empty or all-zero map still writes an empty object.
            limits.forEach { (k, v) -> if (v > 0) obj.put(k, v) }
            payload.put("appDailyLimits", obj)
        }
        preferCustomQuestions?.let { payload.put("preferCustomQuestions", it) }
        customQuestionRatio?.let { payload.put("customQuestionRatio", it) }
        masteryCorrectThreshold?.let { payload.put("masteryCorrectThreshold", it) }
        // true means a 2xx reply whose body parses as a JSON object. An unparsable body makes
        // putJson return null, so this returns false.
        return putJson("/api/v1/rules/$childId", payload, token) != null
    }

    /**
     * Returns null only when the request fails. Missing maps give empty maps, and a missing total
     * gives 0.
     */
    fun fetchQuestionBankStats(token: String): QuestionBankStats? {
        val res = getJson("/api/v1/questions/stats", token) ?: return null
        val subObj = res.optJSONObject("bySubject")
        val bySubject = mutableMapOf<String, Int>()
        if (subObj != null) {
            // Every key is copied. A non-numeric count reads as 0 and is kept, unlike
            // appDailyLimits in getChildRule, which drops such entries.
            val keys = subObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                bySubject[k] = subObj.optInt(k, 0)
            }
        }
        val ageObj = res.optJSONObject("byAgeBand")
        val byAgeBand = mutableMapOf<String, Int>()
        if (ageObj != null) {
            val keys = ageObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                byAgeBand[k] = ageObj.optInt(k, 0)
            }
        }
        return QuestionBankStats(
            total = res.optInt("total", 0),
            bySubject = bySubject,
            byAgeBand = byAgeBand,
            teacherNote = res.optString("teacherNote", ""),
        )
    }

    /**
     * Same request shape as postJsonWithError, but with PUT and no error code: any non-2xx status,
     * network error or unparsable reply gives null. The return inside runCatching leaves putJson
     * at once.
     */
    private fun putJson(path: String, body: JSONObject, token: String?): JSONObject? = runCatching {
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doOutput = true
            connectTimeout = 5000
            readTimeout = 5000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        // The body has to be written before responseCode is read, because reading the status sends
        // the request.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        if (conn.responseCode !in 200..299) return null
        val txt = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        JSONObject(txt)
    }.getOrNull()

    /**
     * A blank childId sends no query, which lists questions without a child filter; otherwise
     * childId is appended as given.
     */
    fun listCustomQuestions(token: String, childId: String = ""): List<CustomQuestionItem> {
        val query = if (childId.isBlank()) "" else "?childId=$childId"
        val res = getJson("/api/v1/custom-questions$query", token) ?: return emptyList()
        val arr = res.optJSONArray("questions") ?: return emptyList()
        val out = mutableListOf<CustomQuestionItem>()
        for (i in 0 until arr.length()) {
            val q = arr.getJSONObject(i)
            val optArr = q.optJSONArray("options")
            val options = mutableListOf<String>()
            if (optArr != null) {
                // Every option is kept, even empty ones, so answerIndex still points at the same
                // slot as on the server.
                for (j in 0 until optArr.length()) options.add(optArr.optString(j, ""))
            }
            out.add(
                CustomQuestionItem(
                    id = q.optString("id", ""),
                    childId = q.optString("childId", ""),
                    subject = q.optString("subject", "general"),
                    knowledgePoint = q.optString("knowledgePoint", "家长自出题"),
                    stem = q.optString("stem", ""),
                    options = options,
                    answerIndex = q.optInt("answerIndex", 0),
                    explanation = q.optString("explanation", ""),
                )
            )
        }
        return out
    }

    /**
     * answerIndex is sent without checking it against the options list; true means a 2xx reply.
     */
    fun createCustomQuestion(
        token: String,
        childId: String,
        subject: String,
        knowledgePoint: String,
        stem: String,
        options: List<String>,
        answerIndex: Int,
        explanation: String,
    ): Boolean {
        val payload = JSONObject()
            .put("childId", childId)
            .put("subject", subject)
            .put("knowledgePoint", knowledgePoint)
            .put("stem", stem)
            .put("options", JSONArray(options))
            .put("answerIndex", answerIndex)
            .put("explanation", explanation)
        return postJson("/api/v1/custom-questions", payload, token) != null
    }

    /**
     * Sends the raw text for the server to split into questions and returns its createdCount. That
     * is 0 both on failure and when nothing was created.
     */
    fun batchImportWordQuestions(token: String, childId: String, subject: String, rawText: String): Int {
        val payload = JSONObject()
            .put("childId", childId)
            .put("subject", subject)
            .put("rawText", rawText)
        val res = postJson("/api/v1/custom-questions/batch-words", payload, token) ?: return 0
        return res.optInt("createdCount", 0)
    }

    /**
     * true only for a 2xx status of the DELETE.
     */
    fun deleteCustomQuestion(token: String, questionId: String): Boolean {
        return deleteJson("/api/v1/custom-questions/$questionId", token)
    }

    fun pullQuestionPreviews(token: String, ageBand: String, subjects: List<String>, count: Int = 5): List<QuestionPreview> {
        // Subjects are joined with commas, so math and english with the default count give
        // subjects=math,english&count=5 after the ageBand parameter. An empty list drops the
        // subjects parameter.
        val subjParam = if (subjects.isNotEmpty()) "&subjects=${subjects.joinToString(",")}" else ""
        val res = getJson("/api/v1/questions/pull?ageBand=$ageBand$subjParam&count=$count", token) ?: return emptyList()
        val arr = res.optJSONArray("questions") ?: return emptyList()
        return parseQuestionPreviews(arr, ageBand)
    }

    /** Questions in the pull endpoint's form; PracticeQuizActivity reads handed-in ones the same way. */
    fun parseQuestionPreviews(arr: JSONArray, ageBand: String): List<QuestionPreview> {
        // ageBand is only the fallback for entries that lack their own. A non-object element makes
        // getJSONObject throw, and nothing here catches it.
        return buildList {
            for (i in 0 until arr.length()) {
                val q = arr.getJSONObject(i)
                val opts = q.optJSONArray("options")
                val optList = mutableListOf<String>()
                if (opts != null) {
                    for (j in 0 until opts.length()) optList += opts.optString(j, "")
                }
                // answerText is the option at answerIndex when that index exists, else empty: with
                // three options, index 2 gives the third option and index 3 gives an empty string.
                // answerIndex is passed on unchanged even when out of range.
                val idx = q.optInt("answerIndex", 0)
                add(
                    QuestionPreview(
                        subject = q.optString("subject", "general"),
                        ageBand = q.optString("ageBand", ageBand),
                        stem = q.optString("stem", ""),
                        answerText = if (idx in optList.indices) optList[idx] else "",
                        explanation = q.optString("explanation", ""),
                        options = optList,
                        answerIndex = idx,
                    )
                )
            }
        }
    }

    /**
     * Empty list on failure. status defaults to pending, and adminReply and repliedAt to empty
     * strings.
     */
    fun listFeedbacks(token: String): List<FeedbackItem> {
        val res = getJson("/api/v1/feedbacks", token) ?: return emptyList()
        val arr = res.optJSONArray("feedbacks") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                add(
                    FeedbackItem(
                        id = item.optString("id", ""),
                        category = item.optString("category", "feature"),
                        content = item.optString("content", ""),
                        contact = item.optString("contact", ""),
                        status = item.optString("status", "pending"),
                        adminReply = item.optString("adminReply", ""),
                        createdAt = item.optString("createdAt", ""),
                        repliedAt = item.optString("repliedAt", ""),
                    )
                )
            }
        }
    }

    /**
     * Device and app details go along with the text in one POST; ok is true for any 2xx reply, and
     * the error code is passed through.
     */
    fun submitFeedback(
        token: String,
        category: String,
        content: String,
        contact: String,
        appVersion: String,
        deviceModel: String,
        osVersion: String,
        language: String,
    ): Pair<Boolean, String?> {
        val payload = JSONObject()
            .put("category", category)
            .put("content", content)
            .put("contact", contact)
            .put("appVersion", appVersion)
            .put("deviceModel", deviceModel)
            .put("osVersion", osVersion)
            .put("language", language)
        val res = postJsonWithError("/api/v1/feedbacks", payload, token)
        return (res.first != null) to res.second
    }

    // ────── 题库 Pack API ──────

    /** 拉可访问/可安装的题包列表。
     *
     * @param childId 可选，按孩子查询
     * @param ageBand / language 可选过滤
     */
    fun listQuestionPacks(
        token: String,
        childId: String? = null,
        ageBand: String? = null,
        language: String? = null,
    ): QuestionPackListResult {
        // Only non-blank filters are added, each URL-encoded. childId c1 and language zh give
        // ?childId=c1&language=zh, and no filters give the bare path.
        val qs = mutableListOf<String>()
        if (!childId.isNullOrBlank()) qs += "childId=${java.net.URLEncoder.encode(childId, "UTF-8")}"
        if (!ageBand.isNullOrBlank()) qs += "ageBand=${java.net.URLEncoder.encode(ageBand, "UTF-8")}"
        if (!language.isNullOrBlank()) qs += "language=${java.net.URLEncoder.encode(language, "UTF-8")}"
        val path = "/api/v1/question-packs" + if (qs.isEmpty()) "" else "?${qs.joinToString("&")}"
        // A failed request returns an empty result with subscriptionActive false and zero totals,
        // which looks the same as a valid empty list.
        val res = getJson(path, token) ?: return QuestionPackListResult(emptyList(), false, 0, 0)
        val arr = res.optJSONArray("packs")
        val packs = mutableListOf<QuestionPackItem>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                // Keys read without a fallback, such as id, title and license, become empty
                // strings when missing.
                packs += QuestionPackItem(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    subtitle = item.optString("subtitle"),
                    ageBand = item.optString("ageBand", "7-9"),
                    subject = item.optString("subject", "general"),
                    language = item.optString("language", "zh"),
                    version = item.optInt("version", 1),
                    questionCount = item.optInt("questionCount", 0),
                    sizeBytes = item.optLong("sizeBytes", 0L),
                    isFreeStarter = item.optBoolean("isFreeStarter", false),
                    accessible = item.optBoolean("accessible", false),
                    installed = item.optBoolean("installed", false),
                    installedVersion = item.optInt("installedVersion", 0),
                    updateAvailable = item.optBoolean("updateAvailable", false),
                    recommendedForChild = item.optBoolean("recommendedForChild", false),
                    license = item.optString("license"),
                    attribution = item.optString("attribution"),
                )
            }
        }
        // totalPacks defaults to the number of packs parsed, while totalQuestions defaults to 0.
        return QuestionPackListResult(
            packs = packs,
            subscriptionActive = res.optBoolean("subscriptionActive", false),
            totalPacks = res.optInt("totalPacks", packs.size),
            totalQuestions = res.optInt("totalQuestions", 0),
        )
    }

    /** 拉某个题包详情及样题。 */
    fun previewQuestionPack(token: String, packId: String, childId: String? = null): PackPreviewResult? {
        // childId and packId are both URL-encoded, into the query and the path.
        val qs = if (!childId.isNullOrBlank())
            "?childId=${java.net.URLEncoder.encode(childId, "UTF-8")}" else ""
        val res = getJson("/api/v1/question-packs/${java.net.URLEncoder.encode(packId, "UTF-8")}/preview$qs", token)
            ?: return null
        val p = res.optJSONObject("pack") ?: return null
        // This reply carries no install state for the pack, so accessible is set to true and the
        // install and update fields to their empty values.
        val pack = QuestionPackItem(
            id = p.optString("id"),
            title = p.optString("title"),
            subtitle = p.optString("subtitle"),
            ageBand = p.optString("ageBand", "7-9"),
            subject = p.optString("subject", "general"),
            language = p.optString("language", "zh"),
            version = p.optInt("version", 1),
            questionCount = p.optInt("questionCount", 0),
            sizeBytes = p.optLong("sizeBytes", 0L),
            isFreeStarter = p.optBoolean("isFreeStarter", false),
            accessible = true,
            installed = false,
            installedVersion = 0,
            updateAvailable = false,
            recommendedForChild = false,
            license = p.optString("license"),
            attribution = p.optString("attribution"),
        )
        val samples = mutableListOf<PackSampleQuestion>()
        val arr = res.optJSONArray("samples")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val opts = mutableListOf<String>()
                val optsArr = o.optJSONArray("options")
                if (optsArr != null) for (j in 0 until optsArr.length()) opts += optsArr.getString(j)
                samples += PackSampleQuestion(
                    id = o.optString("id"),
                    subject = o.optString("subject", "general"),
                    knowledgePoint = o.optString("knowledgePoint"),
                    stem = o.optString("stem"),
                    options = opts,
                    answerIndex = o.optInt("answerIndex", 0),
                    explanation = o.optString("explanation"),
                    blocked = o.optBoolean("blocked", false),
                    stemHash = o.optString("stemHash", ""),
                    correctCount = o.optInt("correctCount", 0),
                    mastered = o.optBoolean("mastered", false),
                )
            }
        }
        // masteryThreshold defaults to 3 when the reply omits it.
        return PackPreviewResult(pack, samples, res.optInt("masteryThreshold", 3))
    }

    /** 拉某个孩子的题目掌握情况（家长管理用）。 */
    fun getChildMastery(token: String, childId: String): ChildMasterySummary? {
        // Returns null only when the request fails. totalTracked defaults to the number of items
        // parsed, and the threshold to 3.
        val res = getJson("/api/v1/children/${java.net.URLEncoder.encode(childId, "UTF-8")}/mastery", token)
            ?: return null
        val arr = res.optJSONArray("items")
        val out = mutableListOf<MasteryItem>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out += MasteryItem(
                    stemHash = o.optString("stemHash"),
                    count = o.optInt("count", 0),
                    mastered = o.optBoolean("mastered", false),
                    stem = o.optString("stem"),
                    subject = o.optString("subject", "general"),
                    packId = o.optString("packId"),
                    lastQuestionId = o.optString("lastQuestionId"),
                )
            }
        }
        return ChildMasterySummary(
            childId = res.optString("childId", childId),
            masteryCorrectThreshold = res.optInt("masteryCorrectThreshold", 3),
            masteredTotal = res.optInt("masteredTotal", 0),
            totalTracked = res.optInt("totalTracked", out.size),
            items = out,
        )
    }

    /** 清空指定孩子的 mastery（全部清空，或清空某一条）。 */
    fun resetChildMastery(token: String, childId: String, stemHash: String? = null): Boolean {
        val payload = JSONObject()
        // A null or blank stemHash sends an empty object with no stemHash key.
        if (!stemHash.isNullOrBlank()) payload.put("stemHash", stemHash)
        val path = "/api/v1/children/${java.net.URLEncoder.encode(childId, "UTF-8")}/mastery/reset"
        return postJson(path, payload, token) != null
    }

    /** 拉某个孩子的安装包 + 拉黑题状态。 */
    fun getChildPackState(token: String, childId: String): ChildPackState? {
        val res = getJson("/api/v1/children/${java.net.URLEncoder.encode(childId, "UTF-8")}/packs", token)
            ?: return null
        val installed = mutableMapOf<String, Int>()
        val instObj = res.optJSONObject("installedPacks")
        if (instObj != null) {
            val keys = instObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Each installed pack maps to its version; a non-numeric value reads as 1.
                installed[k] = instObj.optInt(k, 1)
            }
        }
        val blockedQs = mutableListOf<BlockedQuestionItem>()
        val bArr = res.optJSONArray("blockedQuestions")
        if (bArr != null) {
            for (i in 0 until bArr.length()) {
                val o = bArr.getJSONObject(i)
                blockedQs += BlockedQuestionItem(
                    id = o.optString("id"),
                    stem = o.optString("stem"),
                    subject = o.optString("subject", "general"),
                    packId = o.optString("packId"),
                    blockedAt = o.optString("blockedAt"),
                )
            }
        }
        return ChildPackState(
            childId = res.optString("childId", childId),
            installedVersions = installed,
            blockedQuestions = blockedQs,
            availableUpdatesCount = res.optInt("availableUpdatesCount", 0),
        )
    }

    /** 给孩子安装某包。
     *
     * @return pair(ok, errorCode)
     */
    fun installQuestionPack(token: String, childId: String, packId: String): Pair<Boolean, String?> {
        val path = "/api/v1/children/${java.net.URLEncoder.encode(childId, "UTF-8")}/packs/install"
        val res = postJsonWithError(path, JSONObject().put("packId", packId), token)
        // Success needs both a 2xx reply and ok true inside it. A 2xx reply without ok gives
        // (false, null), a failure with no error code.
        return (res.first != null && res.first!!.optBoolean("ok", false)) to res.second
    }

    /** 卸载某孩子的某题包。 */
    fun uninstallQuestionPack(token: String, childId: String, packId: String): Boolean {
        val path = "/api/v1/children/${java.net.URLEncoder.encode(childId, "UTF-8")}/packs/uninstall"
        // A failed request and a reply without ok true both give false.
        val res = postJson(path, JSONObject().put("packId", packId), token) ?: return false
        return res.optBoolean("ok", false)
    }

    /** 升级某孩子的所有可更新包（或指定一个）。返回成功升级的包数。 */
    fun updateQuestionPacks(token: String, childId: String, packId: String? = null): Int {
        val payload = JSONObject()
        // A null or blank packId sends an empty object. The result is the server's updatedCount, 0
        // on failure.
        if (!packId.isNullOrBlank()) payload.put("packId", packId)
        val path = "/api/v1/children/${java.net.URLEncoder.encode(childId, "UTF-8")}/packs/update"
        val res = postJson(path, payload, token) ?: return 0
        return res.optInt("updatedCount", 0)
    }

    /** 拉黑一道题（家长主动管理）。 */
    fun blockQuestionForChild(
        token: String,
        childId: String,
        questionId: String,
        stem: String,
        subject: String,
        packId: String = "",
    ): Boolean {
        // packId is always sent, as an empty string by default, so the key is present even when no
        // pack is given.
        val payload = JSONObject()
            .put("questionId", questionId)
            .put("stem", stem)
            .put("subject", subject)
            .put("packId", packId)
        val path = "/api/v1/children/${java.net.URLEncoder.encode(childId, "UTF-8")}/questions/block"
        val res = postJson(path, payload, token) ?: return false
        return res.optBoolean("ok", false)
    }

    /** 取消题目拉黑。 */
    fun unblockQuestionForChild(token: String, childId: String, questionId: String): Boolean {
        // Both ids are URL-encoded into the path; success depends only on the DELETE status.
        val path = "/api/v1/children/${java.net.URLEncoder.encode(childId, "UTF-8")}/questions/block/${java.net.URLEncoder.encode(questionId, "UTF-8")}"
        return deleteJson(path, token)
    }

    // ────── helpers ──────

    private fun getJson(path: String, token: String?): JSONObject? = runCatching {
        // Sets no Content-Type, since a GET here sends no body. The Authorization header is left
        // out when token is null.
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 5000
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        // This early return leaves getJson directly with null. Bodies of non-2xx responses are
        // never read; the connection is closed instead.
        if (conn.responseCode !in 200..299) { conn.disconnect(); return null }
        // A 2xx body that is not a JSON object makes the constructor throw, and runCatching turns
        // that into null, the same as a failed request.
        val txt = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        JSONObject(txt)
    }.getOrNull()

    /**
     * Drops the error code, so callers see only null for any kind of failure.
     */
    private fun postJson(path: String, body: JSONObject, token: String?): JSONObject? {
        return postJsonWithError(path, body, token).first
    }

    /** 返回 (响应 JSON, 错误码)；错误码为服务端 JSON 里的 error 字段、HTTP_xxx 或异常信息。 */
    private fun postJsonWithError(path: String, body: JSONObject, token: String?): Pair<JSONObject?, String?> = runCatching {
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 5000
            readTimeout = 5000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        // Writing the body sends the request before the status is read.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        // return inside the inline runCatching leaves postJsonWithError at once. If the 2xx body
        // is not a JSON object, the exception reaches getOrElse, so the error code becomes the
        // parser's message.
        if (conn.responseCode in 200..299) {
            val txt = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            return JSONObject(txt) to null
        }
        // For a non-2xx reply the body is on errorStream, which may be null.
        val errText = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } }
        // For example, a 409 reply with body {"error":"X"} gives X, while a body that is absent,
        // is not JSON or lacks error gives HTTP_409.
        val code = runCatching { JSONObject(errText ?: "{}").optString("error") }.getOrNull()?.takeIf { it.isNotBlank() }
        return null to (code ?: "HTTP_${conn.responseCode}")
    }.getOrElse { e ->
        // 网络或解析异常时返回异常信息作为错误码
        null to (e.message ?: "NETWORK_ERROR")
    }

    /**
     * Success depends on the status code alone. The response body is never read, the connection
     * is closed afterwards, and any exception yields false.
     */
    private fun deleteJson(path: String, token: String?): Boolean = runCatching {
        // No body is sent with the DELETE.
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "DELETE"
            connectTimeout = 5000
            readTimeout = 5000
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        // finally closes the connection even when reading the status throws; that exception then
        // becomes false through getOrDefault.
        try { conn.responseCode in 200..299 } finally { conn.disconnect() }
    }.getOrDefault(false)
}
