/*
 * Bundles a DLNA device's name, location, service type and control URL into one immutable value.
 */
package com.drarovio.tv

data class DlnaDevice(
    val name: String,
    val location: String,
    val serviceType: String,
    val controlUrl: String,
)
