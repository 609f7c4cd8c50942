/*
 * Starts the desktop client: one EmpireAppState, loaded once by EmpireController.init, drawn in a
 * single window under EmpireTheme. The screen named by state.screen is shown, "home" or "servers",
 * with the toast and the error laid over both and cleared after a few seconds. Closing the window
 * shuts the controller down, which disconnects and saves the state.
 */
package ru.bralaren.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * EmpireController.init runs on the main thread before application is entered, so it finishes
 * before the window is composed. In onCloseRequest, shutdown comes before exitApplication, so the
 * controller is stopped while the window and state still exist.
 */
fun main() {
    val state = EmpireAppState()
    EmpireController.init(state)
    application {
        Window(
            onCloseRequest = { EmpireController.shutdown(state); exitApplication() },
            title = "BralaRen",
            state = rememberWindowState(width = 420.dp, height = 720.dp),
        ) {
            // The system mode is read on each recomposition and passed to both EmpireTheme and
            // empirePalette, so the Material colours and the hand-picked palette always follow the
            // same light or dark mode.
            val dark = isSystemInDarkTheme()
            EmpireTheme(dark = dark) {
                val p = empirePalette(dark)
                Column(Modifier.fillMaxSize().background(p.bg).padding(20.dp)) {
                    // The bar only appears while state.busy is true and takes the current accent's
                    // line colour. Because it sits above the notices and the screen, it pushes
                    // them down rather than overlaying them.
                    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = state.accent.line)
                    Notices(state, p)
                    // Any value other than "servers" falls back to HomeScreen, so an unknown or
                    // empty screen string still draws the home screen.
                    if (state.screen == "servers") ServersScreen(state, p) else HomeScreen(state, p)
                }
            }
        }
    }
}

/** Тост и ошибка поверх любого экрана; гаснут через несколько секунд. */
@Composable
private fun Notices(state: EmpireAppState, p: EmpirePalette) {
    // Each effect is keyed by its text, so a new message cancels the pending delay and restarts
    // the timer (4 s for the toast, 6 s for the error). Setting the text back to "" relaunches the
    // effect, which then does nothing. Setting the same text again while it is still shown keeps
    // the old key, so the timer is not extended.
    LaunchedEffect(state.toast) { if (state.toast.isNotEmpty()) { delay(4000); state.toast = "" } }
    LaunchedEffect(state.error) { if (state.error.isNotEmpty()) { delay(6000); state.error = "" } }
    // The toast and the error can be visible together, with the toast drawn first.
    if (state.toast.isNotEmpty()) Notice(state.toast, p.pushBg, p.pushLine, p.pushText)
    // The error uses the danger colour for both its border and its text, on the same background as
    // the toast.
    if (state.error.isNotEmpty()) Notice(state.error, p.pushBg, p.danger, p.danger)
}

@Composable
private fun Notice(text: String, bg: Color, line: Color, ink: Color) {
    // The modifier order matters here. The 4 dp vertical padding comes before the background, so
    // it stays outside the rounded box as spacing. The 12 dp padding comes after the border, so it
    // sits inside the box around the text.
    Text(
        text, color = ink,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .background(bg, RoundedCornerShape(10.dp)).border(1.dp, line, RoundedCornerShape(10.dp))
            .padding(12.dp),
    )
}

@Composable
private fun HomeScreen(state: EmpireAppState, p: EmpirePalette) {
    val a = state.accent
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(24.dp))
        // With no selected profile, cleanServerName gets null and, as DisplayTest checks, shows
        // "Empire".
        Text(cleanServerName(state.selected?.name), color = p.ink, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(32.dp))
        val ring = if (state.running) a.line else p.waveInactive
        // The clip comes after the background and border, so the click ripple stays inside the
        // circle. The whole circle calls toggle, which connects or disconnects depending on the
        // current state.
        Box(
            Modifier.size(180.dp).background(if (state.running) a.tint else p.cardBg, CircleShape)
                .border(3.dp, ring, CircleShape).clip(CircleShape).clickable { EmpireController.toggle(state) },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (state.running) "Отключить" else "Подключить", color = p.ink)
        }
        Spacer(Modifier.height(20.dp))
        // The when covers all four ConnState values. delayMs is only shown in the OK case.
        val status = when (state.connState) {
            ConnState.IDLE -> "Не подключено"
            ConnState.CHECKING -> "Проверка…"
            ConnState.OK -> "Подключено · ${state.delayMs} мс"
            ConnState.FAIL -> "Сервер не отвечает"
        }
        Text(status, color = if (state.connState == ConnState.FAIL) p.danger else p.sub)
        // The manual check is only offered while a connection is running.
        if (state.running) {
            TextButton(onClick = { EmpireController.checkConnection(state) }) { Text("Проверить", color = a.line) }
        }
        // This weighted spacer takes up all leftover height, which pushes the usage lines and the
        // servers button to the bottom of the column.
        Spacer(Modifier.weight(1f))
        state.usage?.let { u ->
            Text("${formatBytes(u.upload + u.download)} из ${formatBytes(u.total)}", color = p.ink)
            // expire is in epoch seconds and is converted in the system time zone. A value of zero
            // or below means no end date, and the line is omitted.
            if (u.expire > 0) {
                val date = DateTimeFormatter.ofPattern("dd.MM.yyyy")
                    .format(Instant.ofEpochSecond(u.expire).atZone(ZoneId.systemDefault()))
                Text("до $date", color = p.sub)
            }
        }
        Spacer(Modifier.height(16.dp))
        OutlinedButton(onClick = { state.screen = "servers" }, Modifier.fillMaxWidth()) { Text("Серверы", color = p.ink) }
    }
}

@Composable
private fun ServersScreen(state: EmpireAppState, p: EmpirePalette) {
    val a = state.accent
    // The field starts from state.subUrl when the screen enters composition. Edits stay local
    // until Import is pressed, so leaving and coming back resets the field to the stored URL.
    var link by remember { mutableStateOf(state.subUrl) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = { state.screen = "home" }) { Text("← Назад", color = p.ink) }
        OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth(), label = { Text("Ссылка подписки") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = { EmpireController.importSubscription(state, link) },
                colors = ButtonDefaults.buttonColors(containerColor = a.line, contentColor = Color.Black),
            ) { Text("Импорт") }
            // refreshNow takes no link, so it works from what the state already holds, not from
            // the text in the field.
            OutlinedButton(onClick = { EmpireController.refreshNow(state) }) { Text("Обновить", color = p.ink) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each button is painted with its own accentFor(key), regardless of the current
            // accent. Only the chosen key gets its tint as the fill.
            listOf("mint" to "Мятный", "violet" to "Фиолетовый").forEach { (key, label) ->
                val on = state.accentKey == key
                OutlinedButton(
                    onClick = { state.accentKey = key },
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = if (on) accentFor(key).tint else Color.Transparent),
                ) { Text(label, color = accentFor(key).line) }
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed by guid, so they keep their identity when a refresh replaces the
            // list.
            items(state.profiles, key = { it.guid }) { prof ->
                val sel = prof.guid == state.selected?.guid
                val ms = state.delays[prof.guid]
                Row(
                    Modifier.fillMaxWidth().background(if (sel) a.tint else p.cardBg, RoundedCornerShape(10.dp))
                        .border(1.dp, if (sel) a.line else p.cardLine, RoundedCornerShape(10.dp))
                        .clickable { state.selectedGuid = prof.guid }.padding(14.dp),
                ) {
                    Text(cleanServerName(prof.name), color = p.ink, modifier = Modifier.weight(1f))
                    Text(
                        when { ms == null -> "—"; ms < 0 -> "нет ответа"; else -> "$ms мс" },
                        color = if (ms != null && ms < 0) p.danger else p.sub,
                    )
                }
            }
        }
    }
}
