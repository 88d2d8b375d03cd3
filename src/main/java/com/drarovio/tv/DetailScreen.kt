package com.drarovio.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarovio.tv.data.ImageUrlResolver
import com.drarovio.tv.data.Vod
import com.drarovio.tv.data.db.PlaybackProgressEntity
import com.drarovio.tv.data.db.PlaybackProgressPolicy

@Composable
fun DetailScreen(
    vod: Vod,
    apiUrl: String,
    isFavorite: Boolean,
    progress: List<PlaybackProgressEntity>,
    similarMovies: List<Vod>,
    similarLoading: Boolean,
    onVodSelected: (Vod) -> Unit,
    onFavoriteToggle: () -> Unit,
    onDismiss: () -> Unit,
    onPlay: (PlaySession) -> Unit,
    onPlayFromStart: (PlaySession) -> Unit
) {
    BackHandler(onBack = onDismiss)
    val sources = remember(vod) { parseEpisodes(vod) }
    // The newest saved position that can still be resumed, with the episode it belongs to.
    val resume = progress.filter { PlaybackProgressPolicy.shouldOfferResume(it.positionMs, it.durationMs) }
        .maxByOrNull { it.updatedAt }
        ?.let { saved -> sources.flatten().firstOrNull { it.sourceIndex == saved.sourceIndex && it.episodeIndex == saved.episodeIndex }?.let { saved to it } }
    LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = GAP) {
        item {
            Row(horizontalArrangement = GAP) {
                OutlinedButton(onClick = onDismiss) { Text("返回") }
                Button(onClick = onFavoriteToggle) { Text(if (isFavorite) "取消收藏" else "收藏") }
            }
        }
        item {
            Text(vod.name, style = MaterialTheme.typography.headlineMedium)
            Text(listOf(vod.typeName, vod.year, vod.remarks, vod.score.takeIf { it.isNotBlank() }?.let { "评分 $it" }.orEmpty())
                .filter { it.isNotBlank() }.joinToString(" · "))
            ImageUrlResolver.resolve(vod.pic, apiUrl)?.let { Text("海报：$it", style = MaterialTheme.typography.bodySmall) }
            Text(vod.content)
        }
        resume?.let { (saved, episode) ->
            val session = PlaySession(vod, episode, sources.first { it.first().sourceIndex == episode.sourceIndex })
            item {
                Text("上次看到 ${episode.sourceName} ${episode.episodeName} ${formatTime(saved.positionMs)}")
                Row(horizontalArrangement = GAP) {
                    Button(onClick = { onPlay(session) }) { Text("继续播放") }
                    OutlinedButton(onClick = { onPlayFromStart(session) }) { Text("从头播放") }
                }
            }
        }
        if (sources.isEmpty()) item { Text("暂无播放地址") }
        sources.forEach { episodes ->
            item {
                Text(episodes.first().sourceName)
                LazyRow(horizontalArrangement = GAP) {
                    items(episodes.size) { index ->
                        val episode = episodes[index]
                        OutlinedButton(onClick = { onPlay(PlaySession(vod, episode, episodes)) }) { Text(episode.episodeName) }
                    }
                }
            }
        }
        item {
            Text("相似影片")
            if (similarLoading) Text("加载中…")
            VodRow(similarMovies, onVodSelected)
        }
    }
}
