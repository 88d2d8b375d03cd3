/*
 * Checks the whole account flow through the UI against the stub user API, using UserApi directly
 * to check the stored token and to sign in extra devices.
 */
package com.drarovio.tv

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarovio.tv.data.SecureTokenStore
import com.drarovio.tv.data.UserApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * An empty rule, because ActivityScenario launches the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Job 8: register, sign out and in, rename, change the password, revoke one device and then all others. */
    @Test fun accountFromTheMainScreen() {
        // Clears the database so no earlier test's rows show up.
        freshDao()
        // nanoTime gives a new user name on each run, so registration does not collide with one
        // from an earlier run.
        val name = "acct" + System.nanoTime()
        val api = UserApi(USER_API_URL)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.click("登录")
            compose.click("没有账号，去注册")
            compose.type("用户名", name); compose.type("密码", "secret1"); compose.type("昵称", "小红")
            compose.click("注册")
            compose.waitForText("当前用户：小红（$name）")
            compose.click("退出登录")
            compose.waitForText("已退出登录")
            // Signing out must remove the stored token.
            assertNull(SecureTokenStore(appContext).read())
            compose.click("已有账号，去登录")
            // A wrong password must be rejected with a message and leave the user signed out.
            compose.type("密码", "wrong12"); compose.click("登录")
            compose.waitForText("用户名或密码错误")
            compose.type("密码", "secret1"); compose.click("登录")
            compose.waitForText("登录成功")
            compose.type("昵称", "小红2"); compose.click("保存资料")
            compose.waitForText("当前用户：小红2（")
            compose.type("当前密码", "secret1"); compose.type("新密码", "secret2"); compose.click("修改密码")
            compose.waitForText("密码已修改")
            // The stored token, which a restart restores (MainActivityTest), is this session's.
            assertEquals("小红2", runBlocking { api.me(SecureTokenStore(appContext).read()!!) }.displayName)
            // Two API logins with different device ids and names create the "other devices" that
            // the account page then lists.
            runBlocking { api.login(name, "secret2", "other-id", "卧室电视"); api.login(name, "secret2", "study-id", "书房电视") }
            compose.click("返回"); compose.click("小红2")
            compose.click("移除") // the first other one
            compose.waitForText("设备已移除"); compose.waitGone("卧室电视"); compose.waitForText("书房电视")
            compose.click("移除其他设备")
            // After the other devices are removed, only the entry marked as this device remains.
            compose.waitForText("其他设备已退出登录"); compose.waitGone("书房电视"); compose.waitForText("本机")
        }
    }
}
