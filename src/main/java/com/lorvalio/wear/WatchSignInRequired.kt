package com.lorvalio.wear

// Thrown when the wearer has to sign in again.
class WatchSignInRequired : Exception("Sign in again")
