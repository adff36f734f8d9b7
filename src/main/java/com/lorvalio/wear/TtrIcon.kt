/*
 * Closed set of four icon identifiers, so a when over them can be exhaustive.
 */
package com.lorvalio.wear

enum class TtrIcon { Warning, Map, Check, Play }
