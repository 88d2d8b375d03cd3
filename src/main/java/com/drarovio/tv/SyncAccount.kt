/*
 * Runs the caller's sync with the current token, sets a message from the outcome, then reloads the
 * stored sync status. When that status is auth_required, the token and user are cleared in state
 * and through both callbacks, which signs the account out locally.
 */
package com.drarovio.tv

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drarovio.tv.data.AppUser
import com.drarovio.tv.data.SyncStatus
import com.drarovio.tv.data.SyncStatusStore

internal suspend fun syncAccount(
    context: Context,
    onTokenChanged: (String?) -> Unit,
    onUserChanged: (AppUser?) -> Unit,
    onSync: suspend (String) -> Unit,
    token: MutableState<String?>,
    message: MutableState<String>,
    syncStatus: MutableState<SyncStatus>,
    user: MutableState<AppUser?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        onSync(token.value!!)
    }.onSuccess {
        message.value = "同步完成：收藏与播放进度已交换"
    }.onFailure {
        message.value = it.message ?: "同步失败，请检查 API 和网络"
    }
    // This is read after both outcomes, so the status is refreshed whether onSync succeeded or
    // failed.
    syncStatus.value = SyncStatusStore.read(context)
    if (syncStatus.value.state == "auth_required") {
        token.value = null
        user.value = null
        onTokenChanged(null)
        onUserChanged(null)
    }
    busy.value = false
}
