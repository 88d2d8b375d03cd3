/*
 * Clears stored history and then all progress through the DAO; if clearHistory throws, progress is
 * left untouched.
 */
package com.drarovio.tv

import com.drarovio.tv.data.db.DrarovioDao

suspend fun clearHistoryAndProgress(dao: DrarovioDao) {
    dao.clearHistory()
    dao.clearAllProgress()
}
