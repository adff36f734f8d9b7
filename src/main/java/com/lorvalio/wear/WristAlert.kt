/*
 * Immutable value holding one alert's ids, panic flag, text and optional coordinates; equality
 * compares all fields.
 */
package com.lorvalio.wear

data class WristAlert(
    val raceId: Int,
    val alertId: Int?,
    val entry: Int,
    val panic: Boolean,
    val title: String,
    val detail: String,
    val lat: Double?,
    val lng: Double?,
)
