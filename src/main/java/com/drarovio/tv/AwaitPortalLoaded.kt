/*
 * Suspends the caller, checking every 100 ms, until portalLoading becomes false; returns at once
 * if already false.
 */
package com.drarovio.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun awaitPortalLoaded(portalLoading: MutableState<Boolean>) {
    while (portalLoading.value) delay(100)
}
