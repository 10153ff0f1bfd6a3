/*
 * Immutable description of the device and app build, cached and injected by DeviceManager.
 */
package com.allara.app

data class DeviceInfo(
    val manufacturer: String,
    val os: String,
    val model: String,
    val version: String,
    val applicationName: String
)
