/*
 * Holds update release metadata; a release qualifies only if versionCode exceeds the installed
 * code and sdk is at least minSdk.
 */
package com.example.myvpn

data class UpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val description: String,
    val minSdk: Int,
) {
    fun isNewerThan(installedCode: Long, sdk: Int): Boolean =
        versionCode > installedCode && sdk >= minSdk
}
