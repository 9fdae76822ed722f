/*
 * Holds a map pack's display data, with defaults for id, state and type.
 */
package com.renratia.lifeshop.model

data class MapItemModel(
  val packId: String = "",
  val name: String,
  val state: IAPState = IAPState.none,
  val formattedPrice: String,
  val backgroundUrl: String,
  val locations: List<MapLocationModel>,
  val packType: PackType = PackType.unknown
)
