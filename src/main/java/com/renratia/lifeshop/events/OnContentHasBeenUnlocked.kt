package com.renratia.lifeshop.events

/**
 * Carries only the newly unlocked scenes and content, which the bridge forwards to the game.
 */
data class OnContentHasBeenUnlocked(val scenes: List<String>, val content: List<String>)
