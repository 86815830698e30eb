package com.elnotra.parent

/**
 * 题库包状态
 *
 * @property childId 孩子 ID
 * @property installedVersions 已安装包版本映射
 * @property blockedQuestions 被屏蔽的题目列表
 * @property availableUpdatesCount 可更新包数量
 */
data class ChildPackState(
    val childId: String,
    val installedVersions: Map<String, Int>,
    val blockedQuestions: List<BlockedQuestionItem>,
    val availableUpdatesCount: Int
)
