/*
 * Flips the selected Vod's favorite state in storage, deleting it when its id is already in
 * favorites, otherwise saving it.
 */
package com.drarovio.tv

import androidx.compose.runtime.MutableState
import com.drarovio.tv.data.Vod
import com.drarovio.tv.data.db.FavoriteEntity
import com.drarovio.tv.data.db.DrarovioDao

suspend fun toggleFavorite(
    favorites: Set<Int>,
    dao: DrarovioDao,
    selected: MutableState<Vod?>,
) {
    // selected must hold a Vod here; a null value throws before the DAO is touched.
    val vod = selected.value!!
    if (vod.id in favorites) dao.deleteFavorite(vod.id)
    else dao.saveFavorite(FavoriteEntity.from(vod))
}
