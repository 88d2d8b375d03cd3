/*
 * Turns an image reference into an absolute ASCII URL, or null if the reference is blank, the text
 * "null", or cannot be parsed. Absolute http(s) values and protocol-relative values are used as
 * they are. Other values resolve against the base URL: leading-slash paths use the host root, and
 * plain relative paths use the base directory after any api.php endpoint suffix is removed.
 */
package com.drarovio.tv.data

import java.net.URI

object ImageUrlResolver {
    fun resolve(raw: String, base: String): String? {
        // Backslashes become slashes and escaped ampersands are unescaped before any checks run.
        val value = raw.trim()
            .replace("\\", "/")
            .replace("&amp;", "&")
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return null
        // A protocol-relative value such as //cdn/a.jpg gets the https scheme.
        if (value.startsWith("//")) return "https:$value"
        if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
            // Spaces are encoded because URI rejects them, and a parse error becomes null.
            return runCatching { URI(value.replace(" ", "%20")).toASCIIString() }.getOrNull()
        }
        return runCatching {
            val baseText = base.trim()
            val baseUri = URI(baseText)
            // This return exits resolve itself with null when the base is not http(s) or has no
            // host.
            if (baseUri.scheme !in listOf("http", "https") || baseUri.host.isNullOrBlank()) return null
            val sanitizedValue = value.replace(" ", "%20")
            val valueUri = URI(sanitizedValue)
            // Keeps the scheme, user info, host and port, with path "/" and no query or fragment.
            val rootBase = URI(baseUri.scheme, baseUri.userInfo, baseUri.host, baseUri.port, "/", null, null)
            val resolved = if (value.startsWith("/")) {
                rootBase.resolve(valueUri)
            } else {
                val rawPath = (baseUri.rawPath ?: "").ifBlank { "/" }
                // Relative paths resolve against the site's install root, not the API script path.
                val apiPathPattern = Regex("(?i)/(?:public/)?api\\.php(?:/provide(?:/vod)?)?/?$")
                val indexApiPathPattern = Regex("(?i)/index\\.php/api\\.php(?:/provide(?:/vod)?)?/?$")
                // The index.php form is tested first because the general pattern would leave
                // /index.php behind. For example, base path /x/api.php/provide/vod/ strips to /x/,
                // so img/a.jpg resolves to /x/img/a.jpg.
                val relativeBasePath = if (indexApiPathPattern.containsMatchIn(rawPath)) {
                    val stripped = indexApiPathPattern.replace(rawPath, "").ifBlank { "/" }
                    if (stripped.endsWith("/")) stripped else "$stripped/"
                } else if (apiPathPattern.containsMatchIn(rawPath)) {
                    val stripped = apiPathPattern.replace(rawPath, "").ifBlank { "/" }
                    if (stripped.endsWith("/")) stripped else "$stripped/"
                } else if (rawPath.endsWith("/")) {
                    rawPath
                } else {
                    // The last segment is treated as a file and dropped, so /a/b.php becomes /a/.
                    val parent = rawPath.substringBeforeLast('/', missingDelimiterValue = "")
                    if (parent.isBlank()) "/" else "$parent/"
                }
                URI(baseUri.scheme, baseUri.userInfo, baseUri.host, baseUri.port, relativeBasePath, null, null)
                    .resolve(valueUri)
            }
            // normalize collapses ./ and ../ segments left after resolving.
            resolved.normalize().toASCIIString()
        }.getOrNull()
    }
}
