package com.drarovio.tv

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarovio.tv.data.SecureTokenStore
import com.drarovio.tv.data.UserApi
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Job 1: the start, as a user starts the app. The README's start command runs this test. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startShowsPortalCategoriesTitlesRecommendationsAndStoredSignIn() {
        freshDao()
        val name = "start" + System.nanoTime()
        val session = runBlocking { UserApi(USER_API_URL).register(name, "secret1", "小明", "other-tv", "客厅") }
        SecureTokenStore(appContext).save(session.token)

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("小明") // restored sign-in: the account button shows the user's name
            compose.waitForText("星河远航") // page 1 of the CMS titles
            compose.waitForText("共 60 部") // the total of all titles
            listOf("动作片", "推荐", "星河往事 全集上线", "系统公告", "发现新版本 1.15.0").forEach(compose::waitForText)
            println("=== Drarovio TV, first screen ===\n" + compose.screenText())
            val png = File("target/main-screen.png")
            png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        }
    }
}
