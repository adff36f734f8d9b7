/*
 * Chooses one of three views on each recomposition from the session's state: the error panel, then
 * pairing while the watch is signing in, else the sign-in buttons. Each sign-in button launches a
 * suspend function in a scope tied to this composable and keeps its Job in remembered state, so
 * the pairing view's Cancel button can reach that same job.
 */
package com.lorvalio.wear

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Sign-in screen.
 *
 * Shows the last sign-in error with a way to try again, the pairing code
 * while the watch is being paired, or otherwise the sign-in buttons.
 */
@Composable
fun LoginFace(session: Session) {
    val scope = rememberCoroutineScope()
    // Survives recomposition; each press of a sign-in button overwrites it, so Cancel only reaches
    // the most recently launched job.
    val loginJob = remember { mutableStateOf<Job?>(null) }
    val error = session.error
    // A new error clears an earlier dismissal, since the flag is keyed on
    // the error itself.
    var dismissed by remember(error) { mutableStateOf(false) }

    // The error panel gives way while watchSigningIn is true, so an error left over from an
    // earlier attempt cannot cover the pairing view of a newer one.
    val showError = error != null && !dismissed && !session.watchSigningIn

    if (showError) {
        Column(
            modifier = Modifier.fillMaxWidth().border(1.dp, TTR.red).padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TtrLabel("Cannot sign in", TTR.red)
            Text(error, color = TTR.text, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        // This starts no new sign-in; with dismissed true and no sign-in running, the next
        // recomposition falls through to the sign-in buttons.
        TtrButton("Try again", { dismissed = true })
        Text(
            "If your phone is recording, it carries on. Nothing saved on this watch is lost.",
            color = TTR.muted, fontSize = 10.sp, textAlign = TextAlign.Center,
        )
    } else if (session.watchSigningIn) {
        val code = session.watchCode
        if (code != null) {
            TtrLabel("Pair this watch")
            Text(
                code,
                color = TTR.yellow, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
            )
            Text(
                "Open Track That Race on your phone or computer, sign in and approve this code.",
                color = TTR.text2, fontSize = 11.sp, textAlign = TextAlign.Center,
            )
            session.watchSignInURL?.takeIf { it.isNotBlank() && !isLocalUrl(it) }?.let {
                Text(it, color = TTR.muted, fontSize = 10.sp, textAlign = TextAlign.Center)
            }
        } else {
            Text("Getting my code…", color = TTR.muted, fontSize = 12.sp)
        }
        // The safe call makes this a no-op when no job has been stored; this line itself changes
        // no session state.
        TtrButton("Cancel", { loginJob.value?.cancel() })
    } else {
        Wordmark(16.sp)
        // The scope is cancelled when this composable leaves composition, which also cancels any
        // sign-in still running.
        TtrButton("Sign in", { loginJob.value = scope.launch { signInMember(session) } }, kind = TtrKind.Primary)
        TtrButton("Continue with Apple", { loginJob.value = scope.launch { signInApple(session) } })
        TtrButton("Continue with Google", { loginJob.value = scope.launch { signInGoogle(session) } })
    }
}

// True if the URL points at a local or emulator loopback host.
private fun isLocalUrl(url: String): Boolean =
    listOf("localhost", "127.0.0.1", "10.0.2.2").any { it in url }
