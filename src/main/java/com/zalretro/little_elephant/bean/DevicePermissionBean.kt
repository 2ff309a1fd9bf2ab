/*
 * Holds per-customer permission flags, one Boolean per feature such as parameter reads and
 * settings, history charts and voltage queries.
 */
package com.zalretro.little_elephant.bean

data class DevicePermissionBean(
    val controlSet: Boolean,
    val customerId: Int,
    val dataScope: Boolean,
    val historyChart: Boolean,
    val initSet: Boolean,
    val paramRead: Boolean,
    val paramSet: Boolean,
    val surplusCapacityStatus: Boolean,
    val volQuery: Boolean
)
