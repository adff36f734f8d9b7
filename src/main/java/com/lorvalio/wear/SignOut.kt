package com.lorvalio.wear

/** Sign out of the session. */
internal suspend fun signOut(session: Session) = session.signOut()
