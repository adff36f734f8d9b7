package com.lorvalio.wear

// Menu row styles.
enum class TtrRowKind { Dark, Light, Panic }
