package com.lorvalio.wear

/** Acknowledge an alert through the session. */
internal suspend fun acknowledgeAlert(session: Session, alert: WristAlert) {
    // Delegates entirely to the session; this function adds no checks of its own.
    session.acknowledge(alert)
}
