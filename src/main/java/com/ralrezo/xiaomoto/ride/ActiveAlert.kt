/*
 * A card shown on screen; id is also the notification tag passed to cancelAlert.
 */
package com.ralrezo.xiaomoto.ride

data class ActiveAlert(
    val id: String,
    val pointId: String,
    val title: String,
    val text: String,
)
