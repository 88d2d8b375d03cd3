/*
 * Draws the app's main screen as one scrolling lazy column. The column holds a header with the tab
 * and account buttons, an optional update offer, error and loading lines, and then a body chosen
 * by the current tab. All data and every action come from the caller through parameters and
 * callbacks; the only state kept here is whether the update offer was dismissed. The private
 * extensions continueWatchingRail and vodItems add items to the column's LazyListScope, VodRow
 * reuses vodItems inside a horizontal row, and formatTime turns milliseconds into the
 * minutes:seconds text used here and by the player.
 */
package com.drarovio.tv

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.drarovio.tv.data.PortalBootstrap
import com.drarovio.tv.data.PortalRelease
import com.drarovio.tv.data.Vod
import com.drarovio.tv.data.VodCategory

/**
 * The labels double as tab ids. The `when (tab)` below matches three of them literally, and any
 * other value, the first label included, falls through to the home body, so renaming a label means
 * changing that branch too.
 */
private val TABS = listOf("首页", "搜索", "收藏", "历史")
/**
 * Internal so PlayerScreen uses the same 8 dp spacing.
 */
internal val GAP = Arrangement.spacedBy(8.dp)

@Composable
fun MainScreen(
    tab: String,
    apiUrl: String,
    adminApiUrl: String,
    onTabChange: (String) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    searchItems: List<Vod>,
    favorites: List<Vod>,
    history: List<Vod>,
    continueWatching: List<ContinueWatchingItem>,
    loading: Boolean,
    error: String,
    categories: List<VodCategory>,
    selectedCategoryId: Int,
    discoverMovies: List<Vod>,
    portalData: PortalBootstrap?,
    updateRelease: PortalRelease?,
    portalError: String,
    hasMore: Boolean,
    homeTotal: Int,
    onSelectCategory: (Int) -> Unit,
    onLoadMore: () -> Unit,
    onReload: () -> Unit,
    onClearHistoryAndProgress: () -> Unit,
    onVodClick: (Vod) -> Unit,
    onAccountClick: () -> Unit,
    accountLabel: String
) {
    // Needed only to start the viewer for the update's download URL.
    val context = LocalContext.current
    // Plain remember, so a dismissal lasts only while MainScreen stays in composition.
    var updateDismissed by remember { mutableStateOf(false) }
    // Every section is an item of this single LazyColumn, so the whole screen scrolls as one list,
    // and the UI tests scroll to text through its scroll-to-node action.
    LazyColumn(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = GAP) {
        item {
            Row(horizontalArrangement = GAP) {
                Text("Drarovio TV", style = MaterialTheme.typography.headlineSmall)
                // The current tab is drawn as a filled Button and the rest as outlined ones;
                // clicking the current tab still calls onTabChange.
                TABS.forEach { name ->
                    if (name == tab) Button(onClick = { onTabChange(name) }) { Text(name) }
                    else OutlinedButton(onClick = { onTabChange(name) }) { Text(name) }
                }
                OutlinedButton(onClick = onAccountClick) { Text(accountLabel) }
            }
            Text("片源：$apiUrl　后台：$adminApiUrl", style = MaterialTheme.typography.bodySmall)
        }
        // A forced release ignores updateDismissed and stays on screen; a non-forced one shows
        // until the user dismisses it.
        if (updateRelease != null && (updateRelease.forced || !updateDismissed)) item {
            Column {
                Text("发现新版本 ${updateRelease.versionName}" + if (updateRelease.forced) "（必须更新）" else "")
                Text(updateRelease.releaseNotes)
                Row(horizontalArrangement = GAP) {
                    // A failure to start a viewer for the URL is caught and dropped by
                    // runCatching, so the offer simply stays on screen.
                    Button(onClick = {
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateRelease.downloadUrl))) }
                    }) { Text("下载更新") }
                    // Only a non-forced release gets the dismiss button, which is the only way
                    // updateDismissed becomes true.
                    if (!updateRelease.forced) OutlinedButton(onClick = { updateDismissed = true }) { Text("稍后再说") }
                }
            }
        }
        // Portal errors and title-source errors are shown separately; a blank string means there
        // is no error.
        if (portalError.isNotBlank()) item { Text("后台：$portalError", color = MaterialTheme.colorScheme.error) }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        if (loading) item { Text("加载中…") }
        when (tab) {
            "搜索" -> {
                item {
                    Row(horizontalArrangement = GAP) {
                        // The query text lives with the caller; this field only reports edits, and
                        // the search runs only when onSearch is called.
                        OutlinedTextField(value = query, onValueChange = onQueryChange, label = { Text("片名关键词") }, singleLine = true)
                        Button(onClick = onSearch) { Text("搜索") }
                    }
                }
                vodItems(searchItems, onVodClick)
            }
            "收藏" -> {
                // The empty hint is added alongside vodItems, which adds nothing for an empty
                // list.
                if (favorites.isEmpty()) item { Text("还没有收藏") }
                vodItems(favorites, onVodClick)
            }
            "历史" -> {
                // The clear button shows even when history and the rail are already empty.
                item { OutlinedButton(onClick = onClearHistoryAndProgress) { Text("清空历史与进度") } }
                continueWatchingRail(continueWatching, onVodClick)
                if (history.isEmpty()) item { Text("还没有观看记录") }
                vodItems(history, onVodClick)
            }
            else -> {
                // The portal sections appear only once a bootstrap is loaded; with portalData
                // null, the home body starts at the continue-watching rail.
                portalData?.let { portal ->
                    portal.banners.forEach { banner -> item { Text("【${banner.title}】") } }
                    portal.notices.forEach { notice -> item { Text("公告：${notice.title} — ${notice.content}") } }
                    if (portal.recommendations.isNotEmpty()) item {
                        Text("编辑推荐")
                        // A recommendation's vodId is a string: "1003" becomes id 1003, and a
                        // non-numeric value becomes 0. The label is passed in as remarks, so
                        // VodButton shows it after the name, as in "南城旧事 · 高分剧集".
                        val picks = portal.recommendations.map { Vod(it.vodId.toIntOrNull() ?: 0, it.name, it.poster, remarks = it.label) }
                        VodRow(picks, onVodClick)
                    }
                    // Portal categories are listed as one line of text and cannot be clicked.
                    if (portal.categories.isNotEmpty()) item {
                        Text("专题：" + portal.categories.joinToString("、") { it.name })
                    }
                }
                continueWatchingRail(continueWatching, onVodClick)
                if (discoverMovies.isNotEmpty()) item {
                    Text("推荐")
                    VodRow(discoverMovies, onVodClick)
                }
                item {
                    LazyRow(horizontalArrangement = GAP) {
                        // A synthetic "all" entry with id 0 is put first, so a selectedCategoryId
                        // of 0 highlights it. Child categories (parentId > 0) get a leading dot so
                        // they read as nested under their parent.
                        val all = listOf(VodCategory(0, "全部")) + categories
                        items(all.size) { index ->
                            val category = all[index]
                            val label = if (category.parentId > 0) "· ${category.name}" else category.name
                            if (category.id == selectedCategoryId) Button(onClick = { onSelectCategory(category.id) }) { Text(label) }
                            else OutlinedButton(onClick = { onSelectCategory(category.id) }) { Text(label) }
                        }
                    }
                    Row(horizontalArrangement = GAP) {
                        // homeTotal comes from the caller and can differ from the number of items
                        // loaded so far.
                        Text("共 $homeTotal 部")
                        OutlinedButton(onClick = onReload) { Text("刷新") }
                    }
                }
                // The home listing is drawn from searchItems, the same list the search tab shows.
                vodItems(searchItems, onVodClick)
                // The load-more button exists only while hasMore is true, so it disappears after
                // the last page.
                if (hasMore) item { Button(onClick = onLoadMore) { Text("加载更多") } }
            }
        }
    }
}

/**
 * Adds nothing at all for an empty rail, so the "继续观看" heading shows only when there is something
 * to resume.
 */
private fun LazyListScope.continueWatchingRail(rail: List<ContinueWatchingItem>, onVodClick: (Vod) -> Unit) {
    if (rail.isEmpty()) return
    item {
        Text("继续观看")
        LazyRow(horizontalArrangement = GAP) {
            // The lambda given to ContinueWatchingRailKey reads an entry's progress key. The
            // result is cast without a check to the (Int) -> Any key function that items expects.
            @Suppress("UNCHECKED_CAST")
            val key = ContinueWatchingRailKey({ (it as ContinueWatchingItem).progress.progressKey }, rail) as (Int) -> Any
            items(rail.size, key, ContinueWatchingRailContentType(ContinueWatchingRailNullKey, rail)) { index ->
                val item = rail[index]
                // The click action carries both the callback and the entry.
                Button(onClick = ContinueWatchingOpenAction(onVodClick, item)) {
                    // For example, an entry for 星河往事 第2集 at 45_000 ms reads "星河往事 第2集 00:45".
                    Text("${item.vod.name} ${item.progress.episodeName} ${formatTime(item.progress.positionMs)}")
                }
            }
        }
    }
}

/** Title rows: keyed by the title's id. */
private fun LazyListScope.vodItems(vods: List<Vod>, onVodClick: (Vod) -> Unit) {
    // The key and content-type objects both wrap the same list that the item lambda indexes, so
    // vods must not change between them.
    items(vods.size, ItemKeyAt({ (it as Vod).id }, vods), ItemContentTypeAt(NullItemKey, vods)) { index ->
        VodButton(vods[index], onVodClick)
    }
}

@Composable
fun VodRow(vods: List<Vod>, onVodClick: (Vod) -> Unit) {
    // Gives a horizontal row of the same title buttons, used for recommendations and similar
    // titles.
    LazyRow(horizontalArrangement = GAP) { vodItems(vods, onVodClick) }
}

@Composable
private fun VodButton(vod: Vod, onVodClick: (Vod) -> Unit) {
    OutlinedButton(onClick = OpenVodAction(onVodClick, vod)) {
        // Blank parts are dropped before joining, so no separator is left dangling: "星河远航",
        // "2021", "HD" gives "星河远航 · 2021 · HD", and with a blank year the result is "星河远航 · HD".
        Text(listOf(vod.name, vod.year, vod.remarks).filter { it.isNotBlank() }.joinToString(" · "))
    }
}

/**
 * Minutes are not wrapped into hours: 45_000 gives "00:45" and 3_725_000 gives "62:05".
 */
fun formatTime(ms: Long): String = "%02d:%02d".format(ms / 60_000, ms / 1000 % 60)
