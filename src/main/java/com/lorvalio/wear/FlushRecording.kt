package com.lorvalio.wear

import android.content.Context

/** Flush the wrist recording for this session now. */
internal suspend fun flushRecording(context: Context, session: Session) =
    WristRecording.flush(context, session)
