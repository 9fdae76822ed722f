package com.renratia.lifeshop.model

/**
 * A pack's state for this player. The declaration order is the order shop rows sort by, so
 * packs still to buy come before owned ones.
 */
enum class IAPState {
    none,
    locked,
    free,
    unlocked,
    redeemable,
    needsupdate,
    incompatible
}
