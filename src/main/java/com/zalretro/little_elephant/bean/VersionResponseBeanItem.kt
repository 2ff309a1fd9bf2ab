/*
 * Immutable record of one version entry, holding release metadata, update notes, a download URL
 * and update flags.
 */
package com.zalretro.little_elephant.bean

/**
 * Being a data class, equality, hashing and copy cover all nine constructor properties.
 */
data class VersionResponseBeanItem(
    val createTime: Long,
    val currented: Int,
    val forced: Int,
    val id: Int,
    val name: String,
    val needUpdate: Boolean,
    val updateContent: String,
    val updateUrl: String,
    val version: String
)
