package online.velrelin.app.mmo

/** Where the MMO session stands; the snapshot sends it as the entry's position. */
enum class MmoPhase {
    Idle,
    Connecting,
    InWorld,
    Failed;

    companion object {
        /** Any number without an entry is Idle. */
        fun from(value: Int): MmoPhase = entries.getOrNull(value) ?: Idle
    }
}
