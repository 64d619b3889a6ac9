/*
 * Defines the app's drawable resources as lazily created extension properties on Res.drawable,
 * plus a function that gathers them into a name-keyed map. Each property builds one
 * DrawableResource whose id is "drawable:" plus its name and which holds a single ResourceItem at
 * MD + "drawable/<name>.png". _collectCommonMainDrawable0Resources reads all thirteen properties,
 * which runs every lazy initializer, and stores each under its bare name in a map the caller
 * supplies.
 */
package pro.zenridor.bag.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared prefix for all resource paths; for logo the full path is
 * composeResources/pro.zenridor.bag.res/drawable/logo.png.
 */
private const val MD: String = "composeResources/pro.zenridor.bag.res/"

/**
 * The lazy delegate builds the resource on first access and returns that same instance on later
 * reads, so nothing is created until a caller or the collector asks for it.
 */
@delegate:ResourceContentHash(hash = -1780858488)
internal val Res.drawable.logo: DrawableResource by lazy {
      // The empty qualifier set gives one variant of the image, used whatever the device
      // configuration.
      DrawableResource("drawable:logo", setOf(
        ResourceItem(setOf(), "${MD}drawable/logo.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 1424455565)
internal val Res.drawable.icon_default: DrawableResource by lazy {
      DrawableResource("drawable:icon_default", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon_default.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 919804877)
internal val Res.drawable.icon_light: DrawableResource by lazy {
      DrawableResource("drawable:icon_light", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon_light.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 1519072275)
internal val Res.drawable.icon_calc: DrawableResource by lazy {
      DrawableResource("drawable:icon_calc", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon_calc.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 1390259162)
internal val Res.drawable.icon_mono: DrawableResource by lazy {
      DrawableResource("drawable:icon_mono", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon_mono.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = -1702545235)
internal val Res.drawable.icon_purple: DrawableResource by lazy {
      DrawableResource("drawable:icon_purple", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon_purple.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 1365074447)
internal val Res.drawable.icon_neon: DrawableResource by lazy {
      DrawableResource("drawable:icon_neon", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon_neon.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = -327720430)
internal val Res.drawable.icon_outline: DrawableResource by lazy {
      DrawableResource("drawable:icon_outline", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon_outline.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 2058518641)
internal val Res.drawable.icon_weather: DrawableResource by lazy {
      DrawableResource("drawable:icon_weather", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon_weather.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 419247902)
internal val Res.drawable.icon_blue: DrawableResource by lazy {
      DrawableResource("drawable:icon_blue", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon_blue.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 591974208)
internal val Res.drawable.icon_notes: DrawableResource by lazy {
      DrawableResource("drawable:icon_notes", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon_notes.png", -1, -1),
      ))
    }

@delegate:ResourceContentHash(hash = 10140110)
internal val Res.drawable.icon_clock: DrawableResource by lazy {
      DrawableResource("drawable:icon_clock", setOf(
        ResourceItem(setOf(), "${MD}drawable/icon_clock.png", -1, -1),
      ))
    }

/**
 * Has its own id and file separate from logo; both are registered, so a lookup under "logo" never
 * returns this wide variant.
 */
@delegate:ResourceContentHash(hash = -1574152468)
internal val Res.drawable.logo_wide: DrawableResource by lazy {
      DrawableResource("drawable:logo_wide", setOf(
        ResourceItem(setOf(), "${MD}drawable/logo_wide.png", -1, -1),
      ))
    }

/**
 * Entries are added in alphabetical key order; put replaces any value already stored under the
 * same key, so calling this again adds no duplicate keys.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key is the property name without the "drawable:" prefix, so "icon_blue" maps to the
  // resource with id drawable:icon_blue.
  map.put("icon_blue", Res.drawable.icon_blue)
  map.put("icon_calc", Res.drawable.icon_calc)
  map.put("icon_clock", Res.drawable.icon_clock)
  map.put("icon_default", Res.drawable.icon_default)
  map.put("icon_light", Res.drawable.icon_light)
  map.put("icon_mono", Res.drawable.icon_mono)
  map.put("icon_neon", Res.drawable.icon_neon)
  map.put("icon_notes", Res.drawable.icon_notes)
  map.put("icon_outline", Res.drawable.icon_outline)
  map.put("icon_purple", Res.drawable.icon_purple)
  map.put("icon_weather", Res.drawable.icon_weather)
  map.put("logo", Res.drawable.logo)
  // A new drawable property needs its own put line here as well, otherwise the map filled by this
  // function will not contain it.
  map.put("logo_wide", Res.drawable.logo_wide)
}
