package com.lorvalio.wear

/** Start sign-in with the "google" provider. */
internal suspend fun signInGoogle(session: Session) = session.signInWithProvider("google")
