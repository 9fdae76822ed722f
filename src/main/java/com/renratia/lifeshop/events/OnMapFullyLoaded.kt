/*
 * Event with no fields; subscribers can tell it apart only by type.
 */
package com.renratia.lifeshop.events

class OnMapFullyLoaded
