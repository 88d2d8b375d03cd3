package com.drarovio.tv

import androidx.compose.runtime.Composer
import com.drarovio.tv.data.Vod

class MainActivityKtExternalSyntheticLambda19(val vod: Vod, val token: String, val showAccountSettings: Boolean, val settingsToken: List<Any>, val accountAction: List<Any>, val accountGuideQrBitmap: Boolean, val onFinished: (Any?) -> Unit, val onAction: () -> Unit, val onDismiss: () -> Unit, val onBack: (Any?) -> Unit, val onChange: (Any?) -> Unit, val changed: Int, val changed1: Int) : (Any?, Any?) -> Any? {

    /**
     * A Composer must come first, then an Int. Swapped or null arguments throw ClassCastException
     * before composeLambda19 runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return composeLambda19(vod, token, showAccountSettings, settingsToken, accountAction, accountGuideQrBitmap, onFinished, onAction, onDismiss, onBack, onChange, changed, changed1, p1 as Composer, p2 as Int)
    }
}
