package com.lorvalio.wear

// Button styles.
enum class TtrKind { Primary, Secondary, Panic }
