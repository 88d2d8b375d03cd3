package com.drarovio.tv

import com.drarovio.tv.data.Vod
import com.drarovio.tv.data.db.FavoriteEntity
import com.drarovio.tv.data.db.DrarovioDao

suspend fun toggleFavorite(
    favorites: Set<Int>,
    dao: DrarovioDao,
    selected: androidx.compose.runtime.MutableState<Vod?>,
) {
    // Throws NullPointerException when nothing is selected; membership in favorites picks delete
    // or save.
    val v = selected.value!!
    if (v.id in favorites) dao.deleteFavorite(v.id)
    else dao.saveFavorite(FavoriteEntity.from(selected.value!!))
}
