package online.velrelin.app

/** Unread counts of the signed-in user: the total for badges, the plain total and the chats with unread. */
data class UnreadBadgeState(
    val unreadNotifyTotal: Int,
    val unreadTotal: Int,
    val chats: List<ChatUnreadItem>,
)

/** One chat in [UnreadBadgeState.chats]. */
data class ChatUnreadItem(
    val channelId: Int,
    val unread: Int,
    val title: String,
    val openUrl: String,
    val lastMessagePreview: String,
)
