// Stand-in for the parent API server (every /api/v1 path ParentApiClient calls). All state is in memory, built from
// stubs/seed (child devices waiting to be paired, question bank, packs) and from what earlier calls sent. Billing
// never takes money: see BillingStub. Question bank: see QuestionBankStub.
package com.elnotra.parent.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Clock
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ParentApiStub(seedDir: File = File("stubs/seed"), val clock: Clock = Clock.systemDefaultZone()) {
    private class Route(val method: String, val rx: Regex, val auth: Boolean, val h: (Req) -> Any?)

    internal val lock = Any()
    private val routes = mutableListOf<Route>()
    private val rnd = SecureRandom()
    private val seq = HashMap<String, Int>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    internal val accounts = LinkedHashMap<String, Account>()   // phone -> account
    internal val tokens = HashMap<String, Account>()
    internal val devices = LinkedHashMap<String, Device>()
    internal val bank = QuestionBankStub(this, seedDir)
    internal val billing = BillingStub(this)

    init {
        loadDevices(File(seedDir, "devices.json"))
        registerCore()
        bank.register()
        billing.register()
    }

    // ───────────── lifecycle ─────────────

    /** Binds 127.0.0.1:[port] (0 picks a free port) and returns the port actually bound. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val ex = Executors.newFixedThreadPool(8) { r -> Thread(r, "parent-api-stub").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s; executor = ex
        return s.address.port
    }

    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    // ───────────── plumbing ─────────────

    internal fun route(method: String, pattern: String, auth: Boolean = true, h: (Req) -> Any?) {
        routes += Route(method, Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)")), auth, h)
    }

    internal fun now(): OffsetDateTime = OffsetDateTime.now(clock).truncatedTo(ChronoUnit.SECONDS)
    internal fun today(): LocalDate = LocalDate.now(clock)
    internal fun nextId(prefix: String) = prefix + seq.merge(prefix, 1, Int::plus)
    internal fun randomDigits(n: Int) = (1..n).joinToString("") { rnd.nextInt(10).toString() }

    private fun handle(ex: HttpExchange) {
        val resp = try {
            synchronized(lock) { dispatch(ex) }
        } catch (e: ApiError) {
            json(e.status, jo("error" to e.code))
        } catch (e: Exception) {
            json(500, jo("error" to "INTERNAL", "message" to e.toString()))
        }
        ex.responseHeaders.add("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.status, if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
        if (resp.body.isNotEmpty()) ex.responseBody.use { it.write(resp.body) }
        ex.close()
    }

    private fun dispatch(ex: HttpExchange): Resp {
        val path = ex.requestURI.rawPath.trimEnd('/')
        val method = ex.requestMethod.uppercase()
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
        }
        val raw = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        val body = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { throw ApiError(400, "INVALID_JSON") }
        val matching = routes.mapNotNull { r -> r.rx.matchEntire(path)?.let { r to it } }
        if (matching.isEmpty()) throw ApiError(404, "NOT_FOUND")
        val (r, m) = matching.firstOrNull { it.first.method == method } ?: throw ApiError(405, "METHOD_NOT_ALLOWED")
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val acct = if (auth.startsWith("Bearer ")) tokens[auth.removePrefix("Bearer ").trim()] else null
        if (r.auth && acct == null) throw ApiError(401, "UNAUTHORIZED")
        return when (val out = r.h(Req(method, path, query, body, m.groupValues.drop(1).map(::dec), acct))) {
            is Resp -> out
            is JSONObject -> json(200, out)
            else -> json(200, jo("ok" to true))
        }
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun json(status: Int, o: JSONObject) = Resp(status, o.toString().toByteArray(Charsets.UTF_8))

    // ───────────── shared state helpers ─────────────

    internal fun event(hh: Household, type: String, category: String, message: String, level: String = "normal") {
        val last = hh.events.lastOrNull()
        if (last != null && last.optString("type") == type && last.optString("message") == message) {
            last.put("count", last.optInt("count", 1) + 1).put("createdAt", now().iso())
            return
        }
        hh.events += jo("id" to nextId("ev_"), "type" to type, "category" to category, "level" to level,
            "message" to message, "count" to 1, "createdAt" to now().iso())
    }

    internal fun child(r: Req, id: String): Child = r.hh.children[id] ?: throw ApiError(404, "CHILD_NOT_FOUND")
    internal fun childDevices(hh: Household, childId: String) = devices.values.filter { it.hh === hh && it.childId == childId }
    private fun device(r: Req, id: String): Device =
        devices[id]?.takeIf { it.hh === r.hh } ?: throw ApiError(404, "DEVICE_NOT_FOUND")

    private fun newHousehold(a: Account?): Household = Household(nextId("hh_")).also { h -> a?.let { h.members += it } }

    private fun loadDevices(f: File) {
        val today = today()
        JSONArray(f.readText(Charsets.UTF_8)).objects().forEach { s ->
            val d = Device(s.optString("id", "dev_" + s.getString("code")), s.getString("code"), s.optString("platform", "phone"),
                s.optString("brand"), s.optString("model"), s.optJSONArray("installedApps") ?: JSONArray(),
                s.optJSONObject("todayStats") ?: JSONObject(), s.optJSONObject("permissionHealth") ?: JSONObject(),
                s.optJSONArray("pastMinutes")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList())
            d.lastSeenAt = now().minusMinutes(5)
            val recs = s.optJSONArray("records")?.objects().orEmpty()
            recs.forEachIndexed { i, r ->
                // Seed times later than now are pulled back to just before now, so "today" never holds future answers.
                val at = today.minusDays(r.optLong("daysAgo")).atTime(LocalTime.parse(r.optString("at", "12:00")))
                    .atZone(clock.zone).toOffsetDateTime().coerceAtMost(now().minusMinutes((recs.size - i).toLong()))
                    .coerceAtLeast(today.atStartOfDay(clock.zone).toOffsetDateTime().minusDays(r.optLong("daysAgo")))
                bank.record(r.getString("q"), r.optInt("pick"), r.optString("input", "touch"), "platform", at)?.let { d.records += it }
            }
            devices[d.id] = d
        }
    }

    /** Puts a device back in the pairing pool: unbound, unlocked, its code usable again. */
    internal fun release(d: Device) {
        d.hh = null; d.childId = null; d.locked = false; d.commands.clear()
    }

    /** Writes the rule fields of [src] into [rule], each checked for its type (and range, for integers); others are ignored. */
    private fun applyRule(rule: JSONObject, src: JSONObject) {
        val checked = src.keys().asSequence().toList().associateWith { k ->
            val v = src.get(k)
            when (k) {
                in RULE_INTS -> (v as? Number)?.toInt()?.takeIf { it in RULE_INTS.getValue(k) }
                in RULE_BOOLS -> v as? Boolean
                in RULE_STRINGS -> v as? String
                in RULE_ARRAYS -> v as? JSONArray
                "appDailyLimits" -> v as? JSONObject
                else -> Unit
            } ?: throw ApiError(400, "INVALID_RULE")
        }
        checked.forEach { (k, v) -> if (v != Unit) rule.put(k, v) }
        rule.put("version", rule.optInt("version", 1) + 1).put("updatedAt", now().iso())
    }

    private fun checkEditRules(r: Req) {
        if (!r.me.can(r.me.canEditRules)) throw ApiError(403, "PERMISSION_DENIED")
    }

    // ───────────── reports ─────────────

    private fun quizSummary(recs: List<QuizRec>): JSONObject {
        val correct = recs.count { it.correct }
        val weak = recs.groupBy { it.subject to it.knowledgePoint }.map { (k, l) ->
            val wrong = l.count { !it.correct }
            jo("knowledgePoint" to k.second, "subject" to k.first, "total" to l.size, "wrong" to wrong, "errorRate" to round2(wrong.toDouble() / l.size))
        }.filter { it.getInt("wrong") > 0 }.sortedWith(compareByDescending<JSONObject> { it.getDouble("errorRate") }.thenByDescending { it.getInt("wrong") }).take(5)
        val bySubject = recs.groupBy { it.subject }.map { (s, l) ->
            val c = l.count { it.correct }
            jo("subject" to s, "total" to l.size, "correct" to c, "accuracy" to round2(c.toDouble() / l.size))
        }
        return jo(
            "answeredCount" to recs.size, "correctCount" to correct,
            "accuracy" to if (recs.isEmpty()) null else round2(correct.toDouble() / recs.size),
            "weakKnowledgePoints" to weak, "subjectBreakdown" to bySubject,
            "wrongRecords" to recs.filter { !it.correct }.sortedByDescending { it.answeredAt }.take(20).map { it.toJson() },
        )
    }

    private fun reportToday(r: Req): JSONObject {
        val c = child(r, r.q("childId"))
        val devs = childDevices(r.hh, c.id)
        val recs = devs.flatMap { it.records }.filter { it.answeredAt.toLocalDate() == today() }
        val quiz = quizSummary(recs).put("recentRecords", wrap(recs.sortedByDescending { it.answeredAt }.take(20).map { it.toJson() }))
        val used = devs.sumOf { it.todayMinutes }
        return jo("childId" to c.id, "date" to today().toString(), "usage" to jo("totalMinutes" to used,
            "remainingMinutes" to maxOf(0, c.rule.optInt("dailyCapMinutes", 60) - used),
            "devices" to devs.map { jo("deviceId" to it.id, "totalMinutes" to it.todayMinutes) }),
            "quiz" to quiz, "rule" to c.rule)
    }

    private fun reportWeek(r: Req): JSONObject {
        val c = child(r, r.q("childId"))
        val devs = childDevices(r.hh, c.id)
        val start = today().minusDays(6)
        val recs = devs.flatMap { it.records }.filter { !it.answeredAt.toLocalDate().isBefore(start) }
        val days = (0..6).map { i ->
            val date = start.plusDays(i.toLong())
            val dayRecs = recs.filter { it.answeredAt.toLocalDate() == date }
            val minutes = devs.sumOf { d -> if (i == 6) d.todayMinutes else d.pastMinutes.getOrElse(i) { 0 } }
            jo("date" to date.toString(), "totalMinutes" to minutes, "answeredCount" to dayRecs.size, "correctCount" to dayRecs.count { it.correct })
        }
        val summary = quizSummary(recs).put("totalMinutes", days.sumOf { it.getInt("totalMinutes") })
        return jo("childId" to c.id, "from" to start.toString(), "to" to today().toString(), "days" to days, "summary" to summary)
    }

    // ───────────── routes ─────────────

    private fun registerCore() {
        route("POST", "/api/v1/auth/password/login", auth = false) { r ->
            val phone = r.str("phone"); val pw = r.body.optString("password", "")
            if (!phone.matches(Regex("\\d{11}"))) throw ApiError(400, "INVALID_PHONE")
            if (pw.isBlank()) throw ApiError(400, "PASSWORD_REQUIRED")
            var acct = accounts[phone]
            val isNew = acct == null
            if (acct == null) {
                val hh = newHousehold(null)
                acct = Account(phone, pw, hh, nextId("m_"), now()).also { hh.members += it; accounts[phone] = it }
                event(hh, "account_registered", "security", "账号 $phone 已注册")
            } else if (acct.password != pw) {
                event(acct.hh, "login_failed", "security", "账号 $phone 密码错误，登录失败", "warning")
                throw ApiError(401, "INVALID_PASSWORD")
            }
            val token = "tk_" + (1..32).joinToString("") { "%x".format(rnd.nextInt(16)) }
            tokens[token] = acct
            jo("token" to token, "phone" to phone, "isNewUser" to isNew, "householdId" to acct.hh.id)
        }

        route("DELETE", "/api/v1/account") { r ->
            val me = r.me; val hh = me.hh
            tokens.values.removeAll { it === me }
            accounts.remove(me.phone)
            if (me.isPrimary) {
                hh.members.drop(1).forEach { other -> other.hh = newHousehold(other) }
                devices.values.filter { it.hh === hh }.forEach(::release)
                billing.dropHousehold(hh)
                hh.members.clear(); hh.children.clear()
            } else {
                hh.members.remove(me)
                event(hh, "member_left", "security", "协同家长 ${me.phone} 已注销账号")
            }
            null
        }

        route("GET", "/api/v1/events") { r -> jo("events" to r.hh.events.reversed()) }

        // children
        route("GET", "/api/v1/children") { r ->
            jo("children" to r.hh.children.values.map {
                jo("id" to it.id, "nickname" to it.nickname, "ageBand" to it.ageBand, "birthYearMonth" to it.birthYearMonth,
                    "deviceCount" to childDevices(r.hh, it.id).size)
            })
        }
        route("POST", "/api/v1/children") { r ->
            val name = r.str("nickname"); val band = r.str("ageBand").ifEmpty { "7-9" }
            if (name.isEmpty() || name.length > 20) throw ApiError(400, "INVALID_NICKNAME")
            if (!band.matches(Regex("\\d{1,2}-\\d{1,2}"))) throw ApiError(400, "INVALID_AGE_BAND")
            val c = Child(nextId("child_"), name, band, r.str("birthYearMonth"), defaultRule())
            bank.starterFor(band)?.let { c.installed[it] = 1 }  // child devices ship with version 1 of the free starter pack
            r.hh.children[c.id] = c
            event(r.hh, "child_added", "family", "已添加孩子：$name（$band 岁）")
            jo("child" to jo("id" to c.id, "nickname" to name, "ageBand" to band, "birthYearMonth" to c.birthYearMonth))
        }
        route("DELETE", "/api/v1/children/{id}") { r ->
            val c = child(r, r.groups[0])
            r.hh.children.remove(c.id)
            childDevices(r.hh, c.id).forEach { it.childId = null }
            r.hh.customQuestions.values.removeAll { it.optString("childId") == c.id }
            event(r.hh, "child_removed", "family", "已删除孩子：${c.nickname}", "warning")
            null
        }

        // rules and reports
        route("GET", "/api/v1/rules/{childId}") { r ->
            val c = child(r, r.groups[0])
            jo("childId" to c.id, "ageBand" to c.ageBand, "rule" to c.rule)
        }
        route("PUT", "/api/v1/rules/{childId}") { r ->
            val c = child(r, r.groups[0]); checkEditRules(r)
            applyRule(c.rule, r.body)
            event(r.hh, "rules_updated", "rules", "已更新 ${c.nickname} 的使用规则")
            jo("ok" to true, "childId" to c.id, "ageBand" to c.ageBand, "rule" to c.rule)
        }
        route("POST", "/api/v1/rules/batch-apply") { r ->
            checkEditRules(r)
            val rule = r.body.optJSONObject("rule") ?: throw ApiError(400, "INVALID_RULE")
            val kids = (r.body.optJSONArray("childIds") ?: JSONArray()).strings().mapNotNull { r.hh.children[it] }
            kids.forEach { applyRule(it.rule, rule) }
            if (kids.isNotEmpty()) event(r.hh, "rules_batch_applied", "rules", "已批量应用规则到 ${kids.size} 个孩子：${kids.joinToString("、") { it.nickname }}")
            jo("ok" to true, "updatedCount" to kids.size)
        }
        route("GET", "/api/v1/report/today") { r -> reportToday(r) }
        route("GET", "/api/v1/report/week") { r -> reportWeek(r) }

        // child devices
        route("POST", "/api/v1/devices/bind") { r ->
            val code = r.str("code")
            val d = devices.values.firstOrNull { it.hh == null && it.code == code }
                ?: throw ApiError(404, "INVALID_CODE")
            val childId = r.str("childId").takeIf { it.isNotEmpty() && it != "null" }
            val c = childId?.let { child(r, it) }
            d.hh = r.hh; d.childId = c?.id; d.lastSeenAt = now()
            c?.let { bank.creditMastery(it, d.records) }
            event(r.hh, "device_bound", "device", "已绑定设备：${d.name}" + (c?.let { " → ${it.nickname}" } ?: ""))
            jo("ok" to true, "device" to d.toJson())
        }
        route("GET", "/api/v1/devices") { r -> jo("devices" to devices.values.filter { it.hh === r.hh }.map { it.toJson() }) }
        route("POST", "/api/v1/devices/{id}/command") { r ->
            val d = device(r, r.groups[0])
            val action = r.str("action").uppercase()
            val payload = r.body.optJSONObject("payload") ?: JSONObject()
            if (action.isEmpty()) throw ApiError(400, "INVALID_ACTION")
            val cmd = jo("id" to nextId("cmd_"), "action" to action, "payload" to payload, "status" to "delivered", "createdAt" to now().iso())
            when (action) {
                "LOCK" -> d.locked = true
                "UNLOCK" -> d.locked = false
                "START_PRACTICE" -> {
                    val c = d.childId?.let { r.hh.children[it] } ?: throw ApiError(409, "DEVICE_HAS_NO_CHILD")
                    val n = payload.optInt("count", 5).coerceIn(1, 100)
                    val subjects = (payload.optJSONArray("subjects") ?: JSONArray()).strings()
                    cmd.put("answered", bank.practice(c, d, n, subjects))
                }
            }
            d.commands += cmd; d.lastSeenAt = now()
            val label = mapOf("LOCK" to "锁屏", "UNLOCK" to "解锁", "START_PRACTICE" to "开始练习").getOrElse(action) { action }
            event(r.hh, "command_sent", "device", "已向 ${d.name} 发送指令：$label")
            jo("ok" to true, "command" to cmd)
        }
        route("DELETE", "/api/v1/devices/{id}") { r ->
            val d = device(r, r.groups[0])
            if (!r.me.can(r.me.canUnbind)) throw ApiError(403, "PERMISSION_DENIED")
            release(d)
            event(r.hh, "device_unbound", "device", "已解绑设备：${d.name}", "warning")
            null
        }

        // household
        route("GET", "/api/v1/household") { r ->
            val hh = r.hh
            if (hh.inviteUntil?.isBefore(now()) == true) { hh.inviteCode = null; hh.inviteUntil = null }
            jo("householdId" to hh.id, "activeInviteCode" to hh.inviteCode, "inviteExpiresAt" to hh.inviteUntil?.iso(),
                "parentPinSet" to (hh.parentPin != null),
                "members" to hh.members.map { m ->
                    jo("id" to m.memberId, "phone" to m.phone, "isPrimary" to m.isPrimary, "isSelf" to (m === r.me),
                        "joinedAt" to m.joinedAt.iso(), "permissions" to jo("canEditRules" to m.can(m.canEditRules),
                            "canUnbind" to m.can(m.canUnbind), "canPay" to m.can(m.canPay)))
                })
        }
        route("POST", "/api/v1/household/invite") { r ->
            if (!r.me.isPrimary) throw ApiError(403, "NOT_PRIMARY")
            var code: String
            do code = randomDigits(6) while (accounts.values.any { it.hh.inviteCode == code })
            r.hh.inviteCode = code; r.hh.inviteUntil = now().plusHours(24)
            event(r.hh, "invite_created", "security", "已生成家庭邀请码")
            jo("code" to code, "expiresAt" to r.hh.inviteUntil!!.iso())
        }
        route("POST", "/api/v1/household/join") { r ->
            val code = r.str("code")
            val target = accounts.values.map { it.hh }.firstOrNull { it.inviteCode == code && it.inviteUntil?.isAfter(now()) == true }
                ?: throw ApiError(404, "INVALID_INVITE_CODE")
            if (target === r.hh) throw ApiError(409, "ALREADY_MEMBER")
            if (r.hh.children.isNotEmpty() || devices.values.any { it.hh === r.hh }) throw ApiError(409, "HOUSEHOLD_NOT_EMPTY")
            r.hh.members.remove(r.me)
            r.me.hh = target; target.members += r.me
            r.me.canEditRules = true; r.me.canUnbind = false; r.me.canPay = false
            target.inviteCode = null; target.inviteUntil = null
            event(target, "member_joined", "security", "协同家长 ${r.me.phone} 已加入家庭")
            jo("ok" to true, "householdId" to target.id)
        }
        route("POST", "/api/v1/household/remove-member") { r ->
            if (!r.me.isPrimary) throw ApiError(403, "NOT_PRIMARY")
            val m = r.hh.members.firstOrNull { it.memberId == r.str("memberId") } ?: throw ApiError(404, "MEMBER_NOT_FOUND")
            if (m.isPrimary) throw ApiError(400, "CANNOT_REMOVE_PRIMARY")
            r.hh.members.remove(m); m.hh = newHousehold(m)
            event(r.hh, "member_removed", "security", "已移除协同家长 ${m.phone}", "warning")
            null
        }
        route("POST", "/api/v1/household/member-permissions") { r ->
            if (!r.me.isPrimary) throw ApiError(403, "NOT_PRIMARY")
            val m = r.hh.members.firstOrNull { it.memberId == r.str("memberId") } ?: throw ApiError(404, "MEMBER_NOT_FOUND")
            if (m.isPrimary) throw ApiError(400, "CANNOT_CHANGE_PRIMARY")
            m.canEditRules = r.body.optBoolean("canEditRules", m.canEditRules)
            m.canUnbind = r.body.optBoolean("canUnbind", m.canUnbind)
            m.canPay = r.body.optBoolean("canPay", m.canPay)
            event(r.hh, "member_permissions", "security", "已修改 ${m.phone} 的权限")
            null
        }
        route("POST", "/api/v1/household/parent-pin") { r ->
            val pin = r.str("pin")
            if (!pin.matches(Regex("\\d{4,6}"))) throw ApiError(400, "INVALID_PIN")
            r.hh.parentPin = pin
            event(r.hh, "parent_pin_changed", "security", "家长密码已更新")
            null
        }

        // feedbacks (per account)
        val feedbacks = HashMap<String, MutableList<JSONObject>>()
        route("GET", "/api/v1/feedbacks") { r -> jo("feedbacks" to feedbacks[r.me.memberId].orEmpty().reversed()) }
        route("POST", "/api/v1/feedbacks") { r ->
            val content = r.str("content")
            if (content.isEmpty()) throw ApiError(400, "CONTENT_REQUIRED")
            if (content.length > 2000) throw ApiError(400, "CONTENT_TOO_LONG")
            val f = jo("id" to nextId("fb_"), "category" to r.str("category").ifEmpty { "feature" }, "content" to content,
                "contact" to r.str("contact"), "appVersion" to r.str("appVersion"), "deviceModel" to r.str("deviceModel"),
                "osVersion" to r.str("osVersion"), "language" to r.str("language"), "status" to "pending",
                "adminReply" to "", "createdAt" to now().iso(), "repliedAt" to "")
            feedbacks.getOrPut(r.me.memberId) { mutableListOf() } += f
            jo("ok" to true, "feedback" to f)
        }
    }
}
