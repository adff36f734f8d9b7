package com.lorvalio.wear

/** Start sign-in with the "apple" provider. */
internal suspend fun signInApple(session: Session) = session.signInWithProvider("apple")
