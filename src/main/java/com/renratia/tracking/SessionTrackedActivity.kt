package com.renratia.tracking

/**
 * Marks an activity whose time on screen counts as part of the game session.
 */
interface SessionTrackedActivity
