package online.velrelin.app.mmo

/**
 * One snapshot of the MMO world as drawn by [MmoWorldView].
 */
data class MmoRenderState(
    val phase: MmoPhase = MmoPhase.Idle,
    val status: String = "",
    val worldName: String = "",
    val heroId: Int = 0,
    val entities: List<MmoEntity> = emptyList(),
)
