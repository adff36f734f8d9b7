/*
 * Creates one Session for the app, stores it in API.session and passes the same object to the
 * Compose UI, so both share its state. Root shows one face from that state, checking the cases in
 * a fixed order. Each time the user becomes authed, Root restores and flushes the wrist recording,
 * refreshes once and then starts periodic ticking. LoadingFace is the face shown while the session
 * is loading.
 */
package com.lorvalio.wear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.CircularProgressIndicator
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = Session(applicationContext).also { API.session = it }
        setContent { Root(session) }
    }
}

@Composable
fun Root(session: Session) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The effect is keyed on isAuthed, so it starts again on each change between logged in and
    // logged out, and a run still in progress is cancelled.
    LaunchedEffect(session.isAuthed) {
        if (session.isAuthed) {
            // Restore any saved recording for this token, then flush pending points.
            session.token?.let { WristRecording.restore(context, it) }
            WristRecording.flush(context, session)
            // isAuthed is checked again before refresh and before ticking, so neither runs once
            // the session is no longer authed.
            if (session.isAuthed) {
                session.refresh()                   // sync once on open
                // scope comes from rememberCoroutineScope and is cancelled when Root leaves the
                // composition.
                if (session.isAuthed) session.startTicking(scope, 15L)
            }
        }
    }
    MaterialTheme {
        Column(
            Modifier.fillMaxSize().background(TTR.bg)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Any action message appears above whichever face is chosen below.
            session.actionMessage?.let { Text(it, color = TTR.text2, fontSize = 11.sp, textAlign = TextAlign.Center) }
            when {
                // The first matching case wins. For example, an authed session that is not
                // loading, with took null and alert set, shows AlertFace even when live is also
                // set.
                !session.isAuthed -> LoginFace(session)
                session.loading -> LoadingFace()
                session.took != null -> {
                    // took holds two values, which are unpacked into the alert and the time passed
                    // to TakenFace.
                    val (alert, at) = session.took!!; TakenFace(session, alert, at)
                }
                session.alert != null -> AlertFace(session, session.alert!!)
                // The backup face is shown only while offline and the phone is still recording.
                session.live != null && session.offline && WristRecording.recording ->
                    BackupFace(session, session.live!!)
                session.live != null -> LiveHikeFace(session, session.live!!)
                // ReadyFace appears only when there is no took, alert or live hike.
                session.myRace != null -> ReadyFace(session, session.myRace!!)
                else -> NoHikeFace(session)
            }
        }
    }
}

@Composable
fun LoadingFace() {
    CircularProgressIndicator(Modifier.size(22.dp), indicatorColor = TTR.green)
    TtrLabel("Starting")
    Text("Finding your race\u2026", color = TTR.text, fontSize = 13.sp)
    Text("Nothing is missed while this loads. If your phone is recording, it carries on.",
        color = TTR.muted, fontSize = 10.sp, textAlign = TextAlign.Center)
}
