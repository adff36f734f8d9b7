package com.lorvalio.wear

/** Start sign-in with the "member" provider. */
internal suspend fun signInMember(session: Session) = session.signInWithProvider("member")
