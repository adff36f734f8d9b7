package com.lorvalio.wear

/** Set the session status to "sos". */
internal suspend fun setSosStatus(session: Session) = session.setStatus("sos")
