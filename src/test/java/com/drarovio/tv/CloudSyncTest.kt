package com.drarovio.tv

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.drarovio.tv.data.CloudSyncEngine
import com.drarovio.tv.data.SecureTokenStore
import com.drarovio.tv.data.UserApi
import com.drarovio.tv.data.db.FavoriteEntity
import com.drarovio.tv.data.db.PlaybackProgressEntity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
class CloudSyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val api = UserApi(USER_API_URL)
    private val t0 = System.currentTimeMillis() / 1000 * 1000 - 600_000 // whole seconds, as the server's pull reports them

    // Rows as another device pushes them.
    private fun fav(id: Int, name: String, at: Long, deleted: Boolean = false) = JSONObject().put("vod_id", "$id")
        .put("updated_at", at).put("is_deleted", deleted).put("payload", JSONObject().put("vod_id", id).put("name", name))
    private fun prog(key: String, position: Long, at: Long) = JSONObject().put("progress_key", key).put("updated_at", at)
        .put("payload", JSONObject().put("vod_id", key.substringBefore(':').toInt()).put("position_ms", position).put("updated_at", at))
    private fun localFav(id: Int, name: String) = FavoriteEntity(id, name, "", "", "", "", "", "", "", "", t0)
    private fun localProg(key: String, position: Long) = PlaybackProgressEntity(key, 1, "", 0, "", 0, "", "", position, 600_000, t0)

    /** A new user's tokens: this device's and another's. */
    private fun twoDevices(name: String = "sync" + System.nanoTime()) = runBlocking {
        api.register(name, "secret1", "小明", "tv-1", "客厅").token to api.login(name, "secret1", "other-id", "卧室电视").token
    }

    /** Job 9: 立即同步 swaps favourites, progress and a deletion with another device of the user; a revoked token signs out. */
    @Test fun syncNowExchangesWithAnotherDevice() {
        val dao = freshDao()
        val (mine, other) = twoDevices()
        SecureTokenStore(appContext).save(mine)
        runBlocking {
            dao.saveFavorite(localFav(101, "本机收藏")); dao.saveProgress(localProg("101:0:0", 40_000))
            api.push(other, JSONArray().put(fav(202, "远端收藏", t0)), JSONArray().put(prog("202:0:1", 50_000, t0)))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click("小明"); compose.click("立即同步")
            compose.waitForText("云同步：同步完成：收藏 1 条，播放记录 1 条")
            runBlocking {
                assertEquals("远端收藏", dao.getAllFavorites().single { it.vodId == 202 }.name)
                assertEquals(50_000L, dao.getProgress("202:0:1")?.positionMs)
                val server = api.pull(other)
                assertTrue("本机收藏" in server.favorites.toString() && "101:0:0" in server.progress.toString())
                api.push(other, JSONArray().put(fav(101, "本机收藏", t0 + 60_000, deleted = true)), JSONArray())
            }
            compose.click("立即同步")
            compose.waitForText("收藏 2 条")
            assertEquals(listOf(202), runBlocking { dao.getAllFavorites() }.map { it.vodId })
            runBlocking { dao.deleteFavorite(202) } // this device's deletion reaches the server
            compose.click("立即同步")
            compose.waitUntil(20_000) { runBlocking { api.pull(other) }.favorites.toString().contains(Regex(""""vod_id":"202"[^}]*"is_deleted":1""")) }
            runBlocking { api.revokeOtherDevices(other) } // signs this device out
            compose.click("立即同步")
            compose.waitForText("登录已失效，请重新登录")
            compose.waitForText("没有账号，去注册")
            assertNull(SecureTokenStore(appContext).read())
        }
    }

    /** Merge: at equal times the local row stays; a newer remote progress row replaces it. */
    @Test fun mergeKeepsLocalOnEqualTimes() = runBlocking {
        val dao = freshDao()
        val (mine, other) = twoDevices()
        api.push(other, JSONArray().put(fav(404, "远端", t0)), JSONArray().put(prog("404:0:0", 10_000, t0)).put(prog("404:0:1", 20_000, t0 + 1)))
        dao.saveFavorite(localFav(404, "本地")); dao.saveProgress(localProg("404:0:0", 70_000)); dao.saveProgress(localProg("404:0:1", 80_000))
        CloudSyncEngine.sync(appContext, USER_API_URL, mine)
        assertEquals("本地", dao.getAllFavorites().single().name)
        assertEquals(listOf(70_000L, 20_000L), listOf("404:0:0", "404:0:1").map { dao.getProgress(it)!!.positionMs })
    }

    /** Job 9: signing in schedules the background sync, WorkManager runs CloudSyncWorker and it syncs; signing out cancels it. */
    @Test fun signInRunsBackgroundSync() {
        val dao = freshDao()
        val name = "work" + System.nanoTime()
        runBlocking { api.push(twoDevices(name).second, JSONArray().put(fav(303, "后台同步", t0)), JSONArray()) }
        // Robolectric's network is connected but not validated; NetworkType.CONNECTED needs both (API 26+).
        val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED) })
        // WorkManager's singleton outlives a test (any sign-in makes it): drop it, so DrarovioApp makes it for this test's app.
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click("登录")
            compose.type("用户名", name); compose.type("密码", "secret1"); compose.click("登录")
            compose.waitForText("登录成功")
            val wm = WorkManager.getInstance(appContext)
            // WorkManager starts a worker on the main looper, which runs queued tasks only when the test idles it.
            fun state(work: String) = shadowOf(Looper.getMainLooper()).idle().let { wm.getWorkInfosForUniqueWork(work).get().single().state }
            compose.waitUntil(20_000) { state("drarovio-cloud-sync-initial") == WorkInfo.State.SUCCEEDED }
            assertEquals(1, runBlocking { dao.favoriteExists(303) })
            compose.click("退出登录"); compose.waitForText("已退出登录")
            compose.waitUntil { state("drarovio-cloud-sync") == WorkInfo.State.CANCELLED }
        }
    }
}
