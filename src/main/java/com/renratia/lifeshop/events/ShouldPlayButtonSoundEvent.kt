/*
 * Another field-less event; it carries nothing beyond its own type.
 */
package com.renratia.lifeshop.events

class ShouldPlayButtonSoundEvent
