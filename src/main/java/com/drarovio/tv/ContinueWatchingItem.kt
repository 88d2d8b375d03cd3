package com.drarovio.tv

import com.drarovio.tv.data.Vod
import com.drarovio.tv.data.db.PlaybackProgressEntity

/**
 * 继续观看列表项：绑定视频信息（vod）与播放进度。
 */
data class ContinueWatchingItem(
    val vod: Vod,
    val progress: PlaybackProgressEntity,
)
