/*
 * Uploads all local favorites, including soft-deleted ones, and all playback progress to the user
 * API, pulls the server copy back, and merges it into the local database. For each row, the newer
 * timestamp wins. Status goes to SyncStatusStore when the sync starts, when it succeeds and when
 * it fails. Authentication-related failures also clear the stored token. The push runs before the
 * pull, so the pulled data already includes this upload.
 */
package com.drarovio.tv.data

import android.content.Context

import com.drarovio.tv.data.db.FavoriteEntity
import com.drarovio.tv.data.db.DrarovioDatabase
import com.drarovio.tv.data.db.PlaybackProgressEntity

import java.sql.Timestamp
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

object CloudSyncEngine {
    suspend fun sync(context: Context, endpoint: String, token: String) {
        SyncStatusStore.update(context, "running", "正在上传并合并云端数据…")
        try {
        val dao=DrarovioDatabase.get(context).drarovioDao()
        val local=dao.getAllFavoritesWithDeleted();val localProgress=dao.getAllProgress()
        val favorites=JSONArray().apply{local.forEach{
            // The top-level vod_id is sent as a string, and the favorite's savedAt doubles as its
            // updated_at.
            put(JSONObject().put("vod_id",it.vodId.toString()).put("updated_at",it.savedAt).put("is_deleted",it.isDeleted).put("payload",JSONObject().put("vod_id",it.vodId).put("name",it.name).put("pic",it.pic).put("year",it.year).put("remarks",it.remarks).put("type_name",it.typeName).put("content",it.content).put("play_from",it.playFrom).put("play_url",it.playUrl).put("score",it.score).put("saved_at",it.savedAt)))
        }}
        val progress=JSONArray().apply{localProgress.forEach{
            put(JSONObject().put("progress_key",it.progressKey).put("updated_at",it.updatedAt).put("payload",JSONObject().put("vod_id",it.vodId).put("vod_name",it.vodName).put("source_index",it.sourceIndex).put("source_name",it.sourceName).put("episode_index",it.episodeIndex).put("episode_name",it.episodeName).put("play_url",it.playUrl).put("position_ms",it.positionMs).put("duration_ms",it.durationMs).put("updated_at",it.updatedAt)))
        }}
        val api=UserApi(endpoint);api.push(token,favorites,progress);val remote=api.pull(token)
        // Remote rows replace local ones only when they are newer
        val favById=local.associateBy{it.vodId}
        val favs=remote.favorites;for(i in 0 until favs.length()){
            val item=favs.optJSONObject(i)?:continue;val payload=item.optJSONObject("payload")?:continue
            // The string id is tried first, then the payload's integer. A missing id reads as 0
            // and is skipped.
            val id=item.optString("vod_id").toIntOrNull()?:payload.optInt("vod_id");if(id<=0)continue
            // The seconds field updated_at_ts is preferred, otherwise the parsed date in
            // milliseconds is cut to seconds; either way the result is scaled back to
            // milliseconds, e.g. 1700000000 becomes 1700000000000. An unreadable time gives 0,
            // which never beats even an absent local row.
            val ts=item.optLong("updated_at_ts",parseDate(item.optString("updated_at"))/1000L)*1000L
            // The comparison is strict, so a tie keeps the local row. Only is_deleted equal to 1
            // marks the favorite deleted.
            if((favById[id]?.savedAt?:0L)<ts)dao.saveFavorite(FavoriteEntity(id,payload.optString("name"),payload.optString("pic"),payload.optString("year"),payload.optString("remarks"),payload.optString("type_name"),payload.optString("content"),payload.optString("play_from"),payload.optString("play_url"),payload.optString("score"),ts,item.optInt("is_deleted")==1))
        }
        val progById=localProgress.associateBy{it.progressKey}
        val progs=remote.progress;for(i in 0 until progs.length()){
            val item=progs.optJSONObject(i)?:continue;val payload=item.optJSONObject("payload")?:continue
            val key=item.optString("progress_key");if(key.isBlank())continue
            // Progress prefers the payload's updated_at, already in milliseconds, before the
            // seconds-based fallbacks.
            val ts=payload.optLong("updated_at",item.optLong("updated_at_ts",parseDate(item.optString("updated_at"))/1000L)*1000L)
            if((progById[key]?.updatedAt?:0L)<ts)dao.saveProgress(PlaybackProgressEntity(key,payload.optInt("vod_id"),payload.optString("vod_name"),payload.optInt("source_index"),payload.optString("source_name"),payload.optInt("episode_index"),payload.optString("episode_name"),payload.optString("play_url"),payload.optLong("position_ms"),payload.optLong("duration_ms"),ts))
        }
        // These counts are of rows pushed, not rows merged.
        SyncStatusStore.update(context,"success","同步完成：收藏 ${favorites.length()} 条，播放记录 ${progress.length()} 条",true)
        } catch (e: CancellationException) {
            // Rethrown untouched so coroutine cancellation is not recorded as a sync error.
            throw e
        } catch (e: Exception) {
            val message = e.message.orEmpty()
            // Authentication failures drop the stored token
            if (message.contains("登录已过期") || message.contains("请先登录") || message.contains("账号不可用") || message.contains("登录已失效")) {
                SecureTokenStore(context).clear()
                SyncStatusStore.update(context, "auth_required", "登录状态失效，请重新登录")
            } else {
                // The message is trimmed to 120 characters.
                SyncStatusStore.update(context, "error", e.message?.take(120) ?: "同步失败，请检查网络")
            }
            throw e
        }
    }
    /**
     * Replacing T and keeping 19 characters turns an ISO-style value into the yyyy-mm-dd hh:mm:ss
     * form Timestamp.valueOf accepts, read in the device time zone. Any failure yields 0.
     */
    private fun parseDate(value:String):Long=runCatching{Timestamp.valueOf(value.replace("T"," ").take(19)).time}.getOrDefault(0L)
}
