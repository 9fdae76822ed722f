/*
 * Carries whether the load dialog should be shown or hidden, via visible.
 */
package com.renratia.lifeshop.events

data class ToggleLoadDialogEvent(val visible: Boolean)
