/*
 * Holds personal payment settings: enabled, sentinel status, QR URLs, Alipay link flag.
 */
package com.elnotra.parent

data class PersonalPayConfig(
    val enabled: Boolean,
    val sentinelOnline: Boolean,
    val alipayQrUrl: String,
    val wechatQrUrl: String,
    val alipayLinkConfigured: Boolean,
)
