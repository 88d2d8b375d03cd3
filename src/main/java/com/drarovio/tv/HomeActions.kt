package com.drarovio.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drarovio.tv.data.AppleCmsApi
import com.drarovio.tv.data.Vod
import com.drarovio.tv.data.VodCategory
import com.drarovio.tv.data.db.DrarovioDao
import com.drarovio.tv.data.db.PlaybackProgressEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/** Loads the given page of the selected category (its children included); page 1 replaces the items. */
fun loadHome(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    selectedCategoryId: MutableIntState,
    categories: MutableState<List<VodCategory>>,
    api: AppleCmsApi,
    page: MutableIntState,
    items: MutableState<List<Vod>>,
    pageCount: MutableIntState,
    totalCount: MutableIntState
) {
    scope.launch {
        loading.value = true
        error.value = ""
        runCatching {
            if (categories.value.isEmpty()) categories.value = api.categories()
            val id = selectedCategoryId.intValue
            val children = categories.value.filter { id > 0 && it.parentId == id }.map { it.id }
            api.listByTypeIds(page.intValue, listOf(id) + children)
        }.onSuccess { result ->
            items.value = if (page.intValue <= 1) result.items else (items.value + result.items).distinctBy { it.id }
            pageCount.intValue = result.pageCount
            totalCount.intValue = result.total
        }.onFailure { error.value = it.message ?: "加载失败" }
        loading.value = false
    }
}

fun search(
    scope: CoroutineScope,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    api: AppleCmsApi,
    items: MutableState<List<Vod>>
) {
    scope.launch {
        loading.value = true
        error.value = ""
        runCatching { api.search(query.value).items }
            .onSuccess { items.value = it }
            .onFailure { error.value = it.message ?: "搜索失败" }
        loading.value = false
    }
}

/** Shows a title at once, then fills in its full detail, its saved progress and similar titles. */
fun openVodDetails(
    scope: CoroutineScope,
    selected: MutableState<Vod?>,
    selectedProgress: MutableState<List<PlaybackProgressEntity>>,
    similarMovies: MutableState<List<Vod>>,
    similarLoading: MutableState<Boolean>,
    dao: DrarovioDao,
    api: AppleCmsApi,
    categories: MutableState<List<VodCategory>>,
    recommendations: MutableState<List<Vod>>,
    error: MutableState<String>,
    vod: Vod
) {
    selected.value = vod
    selectedProgress.value = emptyList()
    similarMovies.value = emptyList()
    similarLoading.value = true
    scope.launch {
        // Progress follows the database while this title stays open.
        dao.observeProgressForVod(vod.id).takeWhile { selected.value?.id == vod.id }.collect { selectedProgress.value = it }
    }
    scope.launch {
        val detail = runCatching { api.detail(vod.id) }
            .onFailure { error.value = it.message ?: "加载详情失败" }
            .getOrDefault(vod)
        if (selected.value?.id == vod.id) selected.value = detail
        runCatching {
            val typeId = categories.value.firstOrNull { it.name == detail.typeName }?.id
            val sameType = if (typeId != null) api.list(1, typeId).items else emptyList()
            (sameType + recommendations.value).distinctBy { it.id }.filter { it.id != detail.id }.sortedWith(SameTypeFirst(detail))
        }.onSuccess { if (selected.value?.id == vod.id) similarMovies.value = it }
        similarLoading.value = false
    }
}
