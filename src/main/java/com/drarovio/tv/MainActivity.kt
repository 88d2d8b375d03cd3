package com.drarovio.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.drarovio.tv.data.AppUser
import com.drarovio.tv.data.AppleCmsApi
import com.drarovio.tv.data.PortalBootstrap
import com.drarovio.tv.data.PortalRelease
import com.drarovio.tv.data.SecureTokenStore
import com.drarovio.tv.data.UserApi
import com.drarovio.tv.data.Vod
import com.drarovio.tv.data.VodCategory
import com.drarovio.tv.data.db.DrarovioDatabase
import com.drarovio.tv.data.db.PlaybackProgressEntity
import com.drarovio.tv.data.db.PlaybackProgressPolicy
import kotlinx.coroutines.launch

const val USER_API_URL = "https://sync.example/user-api.php"
const val ADMIN_API_URL = "https://sync.example/admin-api.php"
const val CMS_API_URL = "https://sync.example/api.php/provide/vod/"

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dao = DrarovioDatabase.get(this).drarovioDao()
        val tokenStore = SecureTokenStore(this)
        val versionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode
        setContent {
            val scope = rememberCoroutineScope()
            val api = remember { AppleCmsApi(CMS_API_URL) }
            val favoriteEntities = remember { dao.observeFavorites() }.collectAsState(emptyList())
            val historyEntities = remember { dao.observeHistory() }.collectAsState(emptyList())
            val progress = remember { dao.observeAllProgress() }.collectAsState(emptyList())
            val playing = remember { mutableStateOf<PlaySession?>(null) }
            val autoNext = remember { mutableStateOf(true) }
            val portalLoading = remember { mutableStateOf(true) }
            val portalData = remember { mutableStateOf<PortalBootstrap?>(null) }
            val portalError = remember { mutableStateOf("") }
            val error = remember { mutableStateOf("") }
            val similarMovies = remember { mutableStateOf(emptyList<Vod>()) }
            val apiUrl = remember { mutableStateOf(CMS_API_URL) }
            val selected = remember { mutableStateOf<Vod?>(null) }
            val selectedProgress = remember { mutableStateOf(emptyList<PlaybackProgressEntity>()) }
            val similarLoading = remember { mutableStateOf(false) }
            val categories = remember { mutableStateOf(emptyList<VodCategory>()) }
            val recommendations = remember { mutableStateOf(emptyList<Vod>()) }
            val showAccount = remember { mutableStateOf(false) }
            val userToken = remember { mutableStateOf(tokenStore.read()) }
            val appUser = remember { mutableStateOf<AppUser?>(null) }
            val tab = remember { mutableStateOf("首页") }
            val query = remember { mutableStateOf("") }
            val loading = remember { mutableStateOf(false) }
            val items = remember { mutableStateOf(emptyList<Vod>()) }
            val selectedCategoryId = remember { mutableIntStateOf(0) }
            val updateRelease = remember { mutableStateOf<PortalRelease?>(null) }
            val page = remember { mutableIntStateOf(1) }
            val pageCount = remember { mutableIntStateOf(1) }
            val totalCount = remember { mutableIntStateOf(0) }
            LaunchedEffect(Unit) {
                scope.launch {
                    loadPortal(ADMIN_API_URL, portalLoading, portalData, portalError)
                    // Only a release newer than this build is offered.
                    updateRelease.value = portalData.value?.latestRelease?.takeIf { it.versionCode > versionCode }
                }
                loadHome(scope, loading, error, selectedCategoryId, categories, api, page, items, pageCount, totalCount)
                scope.launch { runCatching { api.recommend().items }.onSuccess { recommendations.value = it } }
                userToken.value?.let { token -> runCatching { UserApi(USER_API_URL).me(token) }.onSuccess { appUser.value = it } }
            }
            val history = historyEntities.value.map { it.toVod() }
            val continueWatching = progress.value
                .filter { PlaybackProgressPolicy.shouldOfferResume(it.positionMs, it.durationMs) }
                .map { row -> ContinueWatchingItem(history.firstOrNull { it.id == row.vodId } ?: Vod(row.vodId, row.vodName), row) }
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface {
                    DrarovioAppContent(
                        dao, scope, api, favoriteEntities.value.map { it.vodId }.toSet(), USER_API_URL, tokenStore, this,
                        ADMIN_API_URL, history, continueWatching, playing, autoNext, portalLoading, portalData, portalError, error,
                        similarMovies, apiUrl, selected, selectedProgress, similarLoading, categories, recommendations, showAccount,
                        userToken, appUser, tab, query, loading, items, favoriteEntities, selectedCategoryId, updateRelease, page,
                        pageCount, totalCount
                    )()
                }
            }
        }
    }
}
