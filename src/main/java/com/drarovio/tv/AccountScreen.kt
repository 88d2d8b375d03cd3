package com.drarovio.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.drarovio.tv.data.AppDevice
import com.drarovio.tv.data.AppUser
import com.drarovio.tv.data.SyncStatusStore
import com.drarovio.tv.data.UserApi
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AccountScreen(
    userApiUrl: String,
    token: String?,
    user: AppUser?,
    onTokenChanged: (String?) -> Unit,
    onUserChanged: (AppUser?) -> Unit,
    onRefreshAccount: suspend (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tokenState = remember { mutableStateOf(token) }
    val userState = remember { mutableStateOf(user) }
    val registerMode = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val profileName = remember { mutableStateOf(user?.displayName.orEmpty()) }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val devices = remember { mutableStateOf(emptyList<AppDevice>()) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val syncStatus = remember { mutableStateOf(SyncStatusStore.read(context)) }
    // Every action marks the form busy; the action itself clears it.
    val run = { action: suspend CoroutineScope.() -> Unit ->
        if (!busy.value) {
            busy.value = true
            scope.launch(block = action)
        }
    }
    LaunchedEffect(tokenState.value) {
        if (tokenState.value != null) runCatching { refreshDevices(userApiUrl, tokenState, devices) }
        profileName.value = userState.value?.displayName.orEmpty()
    }
    BackHandler(onBack = onDismiss)
    Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = GAP) {
        Row(horizontalArrangement = GAP) {
            OutlinedButton(onClick = onDismiss) { Text("返回") }
            Text("账号", style = MaterialTheme.typography.headlineSmall)
        }
        if (busy.value) Text("请稍候…")
        if (message.value.isNotBlank()) Text(message.value)
        val signedIn = tokenState.value
        if (signedIn == null) {
            Field(username, "用户名")
            Field(password, "密码", secret = true)
            if (registerMode.value) Field(displayName, "昵称")
            Row(horizontalArrangement = GAP) {
                Button(onClick = {
                    run {
                        accountLogin(
                            userApiUrl, context, registerMode, username, password, displayName, onTokenChanged, onUserChanged,
                            tokenState, userState, message, busy
                        )
                    }
                }) { Text(if (registerMode.value) "注册" else "登录") }
                OutlinedButton(onClick = { registerMode.value = !registerMode.value }) {
                    Text(if (registerMode.value) "已有账号，去登录" else "没有账号，去注册")
                }
            }
        } else {
            Text("当前用户：${userState.value?.displayName.orEmpty()}（${userState.value?.username.orEmpty()}）")
            Row(horizontalArrangement = GAP) {
                Field(profileName, "昵称")
                Button(onClick = { run { saveProfile(userApiUrl, tokenState, profileName, onUserChanged, userState, message, busy) } }) {
                    Text("保存资料")
                }
            }
            Row(horizontalArrangement = GAP) {
                Field(currentPassword, "当前密码", secret = true)
                Field(newPassword, "新密码", secret = true)
                Button(onClick = { run { changePassword(userApiUrl, tokenState, currentPassword, newPassword, devices, message, busy) } }) {
                    Text("修改密码")
                }
            }
            val status = syncStatus.value
            Text("云同步：${status.message}" + if (status.lastSuccess > 0) "（上次成功 ${SimpleDateFormat("MM-dd HH:mm").format(status.lastSuccess)}）" else "")
            Button(onClick = {
                run { syncAccount(context, onTokenChanged, onUserChanged, onRefreshAccount, tokenState, message, syncStatus, userState, busy) }
            }) { Text("立即同步") }
            Text("已登录设备")
            devices.value.forEach { device ->
                Row(horizontalArrangement = GAP) {
                    Text("${device.deviceName}（最近使用 ${device.lastUsedAt}）" + if (device.current) " · 本机" else "")
                    if (!device.current) OutlinedButton(onClick = {
                        run { deviceAction(message, busy, "设备已移除") { UserApi(userApiUrl).revokeDevice(signedIn, device.tokenId); runCatching { refreshDevices(userApiUrl, tokenState, devices) } } }
                    }) { Text("移除") }
                }
            }
            Row(horizontalArrangement = GAP) {
                OutlinedButton(onClick = {
                    run { deviceAction(message, busy, "其他设备已退出登录") { UserApi(userApiUrl).revokeOtherDevices(signedIn); runCatching { refreshDevices(userApiUrl, tokenState, devices) } } }
                }) { Text("移除其他设备") }
                OutlinedButton(onClick = {
                    run {
                        // The server may already have dropped the token; this device signs out either way.
                        runCatching { UserApi(userApiUrl).logout(signedIn) }
                        tokenState.value = null
                        userState.value = null
                        devices.value = emptyList()
                        onTokenChanged(null)
                        onUserChanged(null)
                        message.value = "已退出登录"
                        busy.value = false
                    }
                }) { Text("退出登录") }
            }
        }
    }
}

private suspend fun deviceAction(message: MutableState<String>, busy: MutableState<Boolean>, done: String, action: suspend () -> Unit) {
    message.value = runCatching { action() }.fold({ done }, { it.message ?: "操作失败" })
    busy.value = false
}

@Composable
private fun Field(state: MutableState<String>, label: String, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None
    )
}
