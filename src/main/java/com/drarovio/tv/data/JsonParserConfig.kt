/*
 * Builds a parser configuration from a flat string-to-string settings map, turning missing or
 * malformed entries into defaults instead of failing.
 */
package com.drarovio.tv.data

data class JsonParserConfig(
    val enabled: Boolean,
    val primaryUrl: String,
    val fallbackUrls: List<String>,
    val timeoutSeconds: Int,
    val responseFields: List<String>
) {
    companion object {
        /**
         * Enabled only for the exact string "1". The timeout falls back to 12 when the value is
         * absent or not numeric, then is clamped to 3..60, so "90" becomes 60 and "1" becomes 3.
         */
        fun from(settings: Map<String, String>): JsonParserConfig {
            // Fallback URLs come one per line; blank lines are dropped. Response fields split on
            // both the ASCII and the full-width comma, so "url，data.url" gives [url, data.url].
            return JsonParserConfig(
                enabled = settings["parser_enabled"] == "1",
                primaryUrl = settings["parser_api_url"]
                    ?.trim().orEmpty(),
                fallbackUrls = settings["parser_fallback_urls"]
                    .orEmpty()
                    .lines()
                    .map { it.trim() }
                    .filter(String::isNotBlank),
                timeoutSeconds = (settings["parser_timeout"]
                    ?.toIntOrNull() ?: 12)
                    .coerceIn(3, 60),
                responseFields = settings["parser_response_fields"]
                    .orEmpty()
                    .split(',', '，')
                    .map { it.trim() }
                    .filter(String::isNotBlank)
                    .ifEmpty {
                        // Used when nothing survives the blank filter, e.g. an absent setting or
                        // ", ，".
                        listOf(
                            "url",
                            "data.url",
                            "data.play_url",
                            "play_url",
                            "m3u8",
                            "data.m3u8",
                            "result.url",
                            "result",
                            "data"
                        )
                    }
            )
        }
    }
}
