// Stand-in for the question bank side of the parent API server: questions and packs from stubs/seed (a free starter
// pack for each age band, the rest paid and locked while billing is unpaid), per-child pack installs, blocked questions, mastery (grown
// from bound devices' quiz records and from START_PRACTICE runs) and parents' custom questions.
package com.elnotra.parent.stub

import java.io.File
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

class QuestionBankStub(private val s: ParentApiStub, seedDir: File) {
    private val questions: List<JSONObject> = JSONArray(File(seedDir, "questions.json").readText(Charsets.UTF_8)).objects()
    private val packs: List<JSONObject> = JSONArray(File(seedDir, "packs.json").readText(Charsets.UTF_8)).objects()

    private fun question(id: String) = questions.firstOrNull { it.optString("id") == id }
    private fun pack(id: String) = packs.firstOrNull { it.optString("id") == id }
    private fun packQuestions(id: String) = questions.filter { it.optString("packId") == id }
    private fun options(q: JSONObject) = (q.optJSONArray("options") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it) } }

    fun starterFor(ageBand: String): String? =
        (packs.firstOrNull { it.optBoolean("isFreeStarter") && it.optString("ageBand") == ageBand }
            ?: packs.firstOrNull { it.optBoolean("isFreeStarter") })?.optString("id")

    /** The app's 3-6 filter covers the seed's 4-6 band. */
    private fun bandMatches(band: String, itemBand: String) = band.isEmpty() || itemBand == band || (band == "3-6" && itemBand == "4-6")

    private fun accessible(hh: Household, p: JSONObject) = p.optBoolean("isFreeStarter") || s.billing.subscriptionActive(hh)

    /** Builds a quiz record for seed question [qid] answered with option [pick]; null when the question is unknown. */
    fun record(qid: String, pick: Int, input: String, source: String, at: OffsetDateTime, hh: Household? = null): QuizRec? {
        val q = question(qid) ?: hh?.customQuestions?.get(qid) ?: return null
        val opts = options(q)
        val ans = q.optInt("answerIndex")
        return QuizRec(qid, q.optString("packId", ""), q.optString("subject", "general"), q.optString("knowledgePoint"), q.optString("stem"),
            opts.getOrElse(ans) { "" }, opts.getOrElse(pick) { "" }, q.optString("explanation"), pick == ans, input, source, at)
    }

    /** Adds each correct answer in [recs] to the child's mastery counts. */
    fun creditMastery(c: Child, recs: List<QuizRec>) {
        recs.filter { it.correct }.forEach { r ->
            val h = stemHash(r.stem)
            val m = c.mastery.getOrPut(h) { Mastery(h, r.stem, r.subject, r.packId) }
            m.count++; m.lastQuestionId = r.questionId
        }
    }

    private fun mastered(c: Child, count: Int) = c.rule.optInt("masteryCorrectThreshold", 3).let { it > 0 && count >= it }

    /**
     * The child device runs a practice of [n] questions from the child's installed, accessible packs (plus the
     * child's custom questions), skipping blocked ones; every fourth answer is wrong. Returns how many were answered.
     */
    fun practice(c: Child, d: Device, n: Int, subjects: List<String>): Int {
        val hh = d.hh ?: return 0
        val pool = (questions.filter { q -> c.installed.containsKey(q.optString("packId")) && pack(q.optString("packId"))?.let { accessible(hh, it) } == true } +
            hh.customQuestions.values.filter { it.optString("childId") == c.id })
            .filter { q -> (subjects.isEmpty() || q.optString("subject") in subjects) && q.optString("id") !in c.blocked }
        if (pool.isEmpty()) return 0
        val recs = (0 until n).mapNotNull { i ->
            val q = pool[i % pool.size]
            val right = q.optInt("answerIndex")
            val pick = if ((d.records.size + i) % 4 == 3) (right + 1) % maxOf(2, options(q).size) else right
            record(q.optString("id"), pick, "touch", if (q.has("childId")) "custom" else "practice", s.now(), hh)
        }
        d.records += recs
        d.todayStats.put("quizSeconds", d.todayStats.optInt("quizSeconds") + 30 * recs.size)
        creditMastery(c, recs)
        return recs.size
    }

    private fun packJson(hh: Household, p: JSONObject, c: Child?): JSONObject {
        val qs = packQuestions(p.optString("id"))
        val inst = c?.installed?.get(p.optString("id"))
        return p.copy().put("questionCount", qs.size).put("sizeBytes", qs.sumOf { it.toString().toByteArray().size }.toLong())
            .put("accessible", accessible(hh, p)).put("installed", inst != null).put("installedVersion", inst ?: 0)
            .put("updateAvailable", inst != null && inst < p.optInt("version", 1))
            .put("recommendedForChild", c != null && c.ageBand == p.optString("ageBand"))
    }

    private fun qJson(q: JSONObject) = q.copy().put("stemHash", stemHash(q.optString("stem")))

    private fun customFrom(r: Req, childId: String, subject: String, kp: String, stem: String, opts: List<String>, ans: Int, expl: String): JSONObject {
        s.child(r, childId)
        if (stem.isEmpty()) throw ApiError(400, "STEM_REQUIRED")
        if (opts.size !in 2..6 || opts.any { it.isBlank() }) throw ApiError(400, "INVALID_OPTIONS")
        if (ans !in opts.indices) throw ApiError(400, "INVALID_ANSWER_INDEX")
        val q = jo("id" to s.nextId("cq_"), "childId" to childId, "subject" to subject.ifEmpty { "general" },
            "knowledgePoint" to kp.ifEmpty { "家长自出题" }, "stem" to stem, "options" to opts, "answerIndex" to ans,
            "explanation" to expl, "createdAt" to s.now().iso())
        r.hh.customQuestions[q.getString("id")] = q
        return q
    }

    fun register() {
        s.route("GET", "/api/v1/questions/pull") { r ->
            val band = r.q("ageBand"); val subj = r.q("subjects").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            val count = r.q("count").toIntOrNull()?.coerceIn(1, 50) ?: 5
            val list = questions.filter { q ->
                pack(q.optString("packId"))?.let { accessible(r.hh, it) } == true &&
                    bandMatches(band, q.optString("ageBand")) && (subj.isEmpty() || q.optString("subject") in subj)
            }.take(count)
            jo("questions" to list.map(::qJson), "count" to list.size)
        }
        s.route("GET", "/api/v1/questions/stats") { r ->
            val open = questions.filter { q -> pack(q.optString("packId"))?.let { accessible(r.hh, it) } == true }
            jo("total" to open.size, "bySubject" to open.groupingBy { it.optString("subject") }.eachCount(),
                "byAgeBand" to open.groupingBy { it.optString("ageBand") }.eachCount(), "totalAllPacks" to questions.size,
                "teacherNote" to "题目由示例题库编写组整理，按年龄段与学科分类；付费题包开通会员后可用。")
        }
        s.route("GET", "/api/v1/question-packs") { r ->
            val c = r.q("childId").takeIf { it.isNotEmpty() }?.let { s.child(r, it) }
            val band = r.q("ageBand"); val lang = r.q("language")
            val list = packs.filter { bandMatches(band, it.optString("ageBand")) && (lang.isEmpty() || it.optString("language") == lang) }
                .map { packJson(r.hh, it, c) }
            jo("packs" to list, "subscriptionActive" to s.billing.subscriptionActive(r.hh), "totalPacks" to list.size,
                "totalQuestions" to list.sumOf { it.getInt("questionCount") })
        }
        s.route("GET", "/api/v1/question-packs/{packId}/preview") { r ->
            val p = pack(r.groups[0]) ?: throw ApiError(404, "PACK_NOT_FOUND")
            val c = r.q("childId").takeIf { it.isNotEmpty() }?.let { s.child(r, it) }
            val samples = packQuestions(p.getString("id")).take(if (accessible(r.hh, p)) 5 else 2).map { q ->
                val m = c?.mastery?.get(stemHash(q.optString("stem")))
                qJson(q).put("blocked", c?.blocked?.containsKey(q.optString("id")) == true)
                    .put("correctCount", m?.count ?: 0).put("mastered", c != null && mastered(c, m?.count ?: 0))
            }
            jo("pack" to packJson(r.hh, p, c), "samples" to samples,
                "masteryThreshold" to (c?.rule?.optInt("masteryCorrectThreshold", 3) ?: 3))
        }
        s.route("GET", "/api/v1/children/{id}/packs") { r ->
            val c = s.child(r, r.groups[0])
            jo("childId" to c.id, "installedPacks" to c.installed, "blockedQuestions" to c.blocked.values.toList(),
                "availableUpdatesCount" to c.installed.count { (id, v) -> (pack(id)?.optInt("version", 1) ?: 0) > v })
        }
        s.route("POST", "/api/v1/children/{id}/packs/install") { r ->
            val c = s.child(r, r.groups[0])
            val p = pack(r.str("packId")) ?: throw ApiError(404, "PACK_NOT_FOUND")
            if (!accessible(r.hh, p)) throw ApiError(402, "SUBSCRIPTION_REQUIRED")
            c.installed[p.getString("id")] = p.optInt("version", 1)
            s.event(r.hh, "pack_installed", "rules", "已为 ${c.nickname} 安装题包：${p.optString("title")}")
            jo("ok" to true, "packId" to p.getString("id"), "installedVersion" to p.optInt("version", 1))
        }
        s.route("POST", "/api/v1/children/{id}/packs/uninstall") { r ->
            val c = s.child(r, r.groups[0])
            val id = r.str("packId")
            if (c.installed.remove(id) == null) throw ApiError(404, "PACK_NOT_INSTALLED")
            s.event(r.hh, "pack_uninstalled", "rules", "已为 ${c.nickname} 卸载题包：${pack(id)?.optString("title") ?: id}")
            jo("ok" to true)
        }
        s.route("POST", "/api/v1/children/{id}/packs/update") { r ->
            val c = s.child(r, r.groups[0]); val only = r.str("packId")
            var n = 0
            for ((id, v) in c.installed.toList()) {
                val p = pack(id) ?: continue
                if ((only.isEmpty() || only == id) && p.optInt("version", 1) > v && accessible(r.hh, p)) { c.installed[id] = p.optInt("version", 1); n++ }
            }
            if (n > 0) s.event(r.hh, "packs_updated", "rules", "已为 ${c.nickname} 更新 $n 个题包")
            jo("ok" to true, "updatedCount" to n)
        }
        s.route("POST", "/api/v1/children/{id}/questions/block") { r ->
            val c = s.child(r, r.groups[0]); val qid = r.str("questionId")
            if (qid.isEmpty()) throw ApiError(400, "QUESTION_ID_REQUIRED")
            val q = question(qid)
            c.blocked[qid] = jo("id" to qid, "stem" to r.str("stem").ifEmpty { q?.optString("stem").orEmpty() },
                "subject" to r.str("subject").ifEmpty { q?.optString("subject") ?: "general" },
                "packId" to r.str("packId").ifEmpty { q?.optString("packId").orEmpty() }, "blockedAt" to s.now().iso())
            jo("ok" to true)
        }
        s.route("DELETE", "/api/v1/children/{id}/questions/block/{qid}") { r ->
            val c = s.child(r, r.groups[0])
            c.blocked.remove(r.groups[1]) ?: throw ApiError(404, "NOT_BLOCKED")
        }
        s.route("GET", "/api/v1/children/{id}/mastery") { r ->
            val c = s.child(r, r.groups[0])
            val items = c.mastery.values.map {
                jo("stemHash" to it.stemHash, "count" to it.count, "mastered" to mastered(c, it.count), "stem" to it.stem,
                    "subject" to it.subject, "packId" to it.packId, "lastQuestionId" to it.lastQuestionId)
            }
            jo("childId" to c.id, "masteryCorrectThreshold" to c.rule.optInt("masteryCorrectThreshold", 3),
                "masteredTotal" to items.count { it.getBoolean("mastered") }, "totalTracked" to items.size, "items" to items)
        }
        s.route("POST", "/api/v1/children/{id}/mastery/reset") { r ->
            val c = s.child(r, r.groups[0]); val h = r.str("stemHash")
            val n = if (h.isEmpty()) c.mastery.size.also { c.mastery.clear() } else if (c.mastery.remove(h) != null) 1 else 0
            jo("ok" to true, "resetCount" to n)
        }

        // custom questions
        s.route("GET", "/api/v1/custom-questions") { r ->
            val cid = r.q("childId")
            jo("questions" to r.hh.customQuestions.values.filter { cid.isEmpty() || it.optString("childId") == cid })
        }
        s.route("POST", "/api/v1/custom-questions") { r ->
            val opts = (r.body.optJSONArray("options") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it).trim() } }
            val q = customFrom(r, r.str("childId"), r.str("subject"), r.str("knowledgePoint"), r.str("stem"), opts,
                r.body.optInt("answerIndex", -1), r.str("explanation"))
            jo("ok" to true, "question" to q)
        }
        s.route("POST", "/api/v1/custom-questions/batch-words") { r ->
            val c = s.child(r, r.str("childId"))
            val pairs = r.str("rawText").lines().mapNotNull { line ->
                val i = line.indexOfFirst { it == '=' || it == '＝' }
                if (i <= 0) null else (line.substring(0, i).trim() to line.substring(i + 1).trim()).takeIf { it.first.isNotEmpty() && it.second.isNotEmpty() }
            }
            val fillers = listOf("桌子", "跑步", "快乐", "月亮", "学校")
            val made = pairs.map { (word, meaning) ->
                val wrong = (pairs.map { it.second }.filter { it != meaning } + fillers).distinct().filter { it != meaning }.take(3)
                val ans = Math.floorMod(word.hashCode(), wrong.size + 1)
                val opts = wrong.toMutableList().apply { add(ans, meaning) }
                customFrom(r, c.id, r.str("subject").ifEmpty { "english" }, "单词释义", "“$word” 的意思是？", opts, ans, "$word = $meaning")
            }
            if (made.isNotEmpty()) s.event(r.hh, "custom_words", "rules", "已为 ${c.nickname} 导入 ${made.size} 个单词题")
            jo("ok" to true, "createdCount" to made.size, "skippedCount" to r.str("rawText").lines().count { it.isNotBlank() } - made.size)
        }
        s.route("DELETE", "/api/v1/custom-questions/{id}") { r ->
            r.hh.customQuestions.remove(r.groups[0]) ?: throw ApiError(404, "QUESTION_NOT_FOUND")
        }
    }
}
