package com.lorvalio.wear

import android.content.Context

/** Flush the wrist recording for this session from the recording control. */
internal suspend fun flushWatchRecording(context: Context, session: Session) =
    WristRecording.flush(context, session)
