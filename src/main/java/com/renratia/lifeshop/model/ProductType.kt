/*
 * Kinds of product: pack, multipack or standalone app.
 */
package com.renratia.lifeshop.model

enum class ProductType {
    pack,
    multipack,
    standalone
}
