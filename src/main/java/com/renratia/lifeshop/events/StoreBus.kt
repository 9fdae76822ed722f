package com.renratia.lifeshop.events

import org.greenrobot.eventbus.EventBus

/**
 * The shop's own bus, apart from EventBus.getDefault(), so shop events never reach other
 * subscribers of the host app.
 */
val storeBus: EventBus = EventBus()
