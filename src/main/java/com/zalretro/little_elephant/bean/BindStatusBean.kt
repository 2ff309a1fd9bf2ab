/*
 * Holds a bind check result; most fields are typed Any, so callers must cast them.
 */
package com.zalretro.little_elephant.bean

data class BindStatusBean(
    val canBind: Boolean,
    val clientId: Any,
    val isMe: Int,
    val productKey: Any,
    val productType: Any,
    val secret: Any,
    val sn: Any
)
