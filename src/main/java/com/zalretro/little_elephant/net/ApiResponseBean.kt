/*
 * Immutable data class holding the status, code, payload and message of an API response.
 */
package com.zalretro.little_elephant.net

data class ApiResponseBean(
    val status: Int,
    val error: Int,
    val code: Int,
    val data: Any,
    val message: String,
    val success: Boolean
)
