package online.velrelin.app.mmo

/** One figure of the world, in world coordinates; the hero is the one the camera follows. */
data class MmoEntity(val id: Int, val x: Float, val y: Float, val isHero: Boolean)
