/*
 * Holds the user profile that comes with login; avatarPath, grantLevel and nickName are typed Any,
 * so callers must cast them.
 */
package com.zalretro.little_elephant.bean

data class UserInfo(
    val accountType: Int,
    val avatarPath: Any,
    val createTime: String,
    val email: String,
    val grantLevel: Any,
    val id: Int,
    val nickName: Any,
    val phone: String,
    val userType: Int,
    val username: String
)
