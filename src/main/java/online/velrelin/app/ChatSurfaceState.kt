package online.velrelin.app

/** What the chat page shows now ("list", "room" or null) and the open room's channel id. */
object ChatSurfaceState {
    @Volatile
    var surface: String? = null

    @Volatile
    var channelId: Long = 0L
}
