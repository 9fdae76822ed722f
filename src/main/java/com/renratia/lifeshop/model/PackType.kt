/*
 * Kinds of shop pack; standalone marks a pack that is a separate app.
 */
package com.renratia.lifeshop.model

enum class PackType {
    pack,
    multipack,
    playset,
    home_designer,
    outfit_maker,
    standalone,
    unknown
}
