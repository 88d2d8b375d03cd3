package com.drarovio.tv

import com.drarovio.tv.data.Vod

/** One playable episode: its source (line) and its place in that source. */
data class EpisodeItem(
    val sourceIndex: Int,
    val sourceName: String,
    val episodeIndex: Int,
    val episodeName: String,
    val url: String
)

/** What the player plays: the title, the episode, and the episodes of its source. */
data class PlaySession(val vod: Vod, val episode: EpisodeItem, val allEpisodes: List<EpisodeItem>)

/** AppleCMS play data: sources split by "$$$", episodes by "#", name and URL by "$". */
fun parseEpisodes(vod: Vod): List<List<EpisodeItem>> {
    val names = vod.playFrom.split("\$\$\$")
    return vod.playUrl.split("\$\$\$").mapIndexed { source, group ->
        val sourceName = names.getOrNull(source)?.takeIf { it.isNotBlank() } ?: "线路${source + 1}"
        group.split('#').filter { it.isNotBlank() }.mapIndexed { index, part ->
            val name = if ('$' in part) part.substringBefore('$') else "第${index + 1}集"
            EpisodeItem(source, sourceName, index, name, part.substringAfter('$').trim())
        }
    }.filter { it.isNotEmpty() }
}
