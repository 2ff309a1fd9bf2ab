/*
 * Holds a login result: the token, its expireTime and the user's UserInfo.
 */
package com.zalretro.little_elephant.bean

data class LoginBean(
    val expireTime: Int,
    val token: String,
    val userInfo: UserInfo
)
