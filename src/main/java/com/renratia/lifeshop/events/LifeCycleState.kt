/*
 * The four activity states, ON_CREATE through ON_DESTROY, that LifeCycleEvent carries.
 */
package com.renratia.lifeshop.events

enum class LifeCycleState {
    ON_CREATE,
    ON_RESUME,
    ON_PAUSE,
    ON_DESTROY
}
