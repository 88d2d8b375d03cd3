/*
 * Holds one banner entry parsed from the portal bootstrap response.
 */
package com.drarovio.tv.data

data class PortalBanner(
    val id: Long,
    val title: String,
    val imageUrl: String,
    val targetUrl: String
)
