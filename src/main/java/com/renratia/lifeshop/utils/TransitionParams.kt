package com.renratia.lifeshop.utils

enum class TransitionType {
    FROM_STOREITEM,
    FROM_DETAIL,
    FROM_MAP,
    NONE
}

/**
 * Where the details page opens from, with the on-screen bounds its opening animation starts at.
 */
sealed class TransitionParams(val type: TransitionType)

data class ListToDetailParams(val imageParams: ViewTransitionParam?) : TransitionParams(TransitionType.FROM_STOREITEM)

class DetailToDetailParams : TransitionParams(TransitionType.FROM_DETAIL)

data class MapToDetailParam(val originParam: ViewTransitionParam) : TransitionParams(TransitionType.FROM_MAP)

class NoParams : TransitionParams(TransitionType.NONE)
