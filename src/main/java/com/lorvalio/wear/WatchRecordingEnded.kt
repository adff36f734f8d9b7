package com.lorvalio.wear

// Signals that the outing has finished, with an optional cutoff time.
class WatchRecordingEnded(val cutoff: Long?) :
    Exception("Outing finished")
