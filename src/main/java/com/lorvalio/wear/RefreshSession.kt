package com.lorvalio.wear

/** Refresh the session. */
internal suspend fun refreshSession(session: Session) = session.refresh()
