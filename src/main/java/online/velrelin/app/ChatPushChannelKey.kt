package online.velrelin.app

/**
 * Ключ для группировки уведомлений по беседе, если номер канала не пришёл в push.
 *
 * Порядок: сначала явные id, затем номер канала из URL, затем хэш «заголовок + отправитель + заголовок push + URL».
 */
object ChatPushChannelKey {
    private val extraIdKeys = listOf("thread_id", "conversation_id", "room_id", "chat_id")

    fun fromFcmData(data: Map<String, String>, openUrl: String): String {
        // channel_id is taken as given, with no digits-only check.
        data["channel_id"]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        for (k in extraIdKeys) {
            // The first non-empty key in list order wins. The "x_" prefix keeps these apart from
            // numeric channel ids.
            data[k]?.trim()?.takeIf { it.isNotEmpty() }?.let { return "x_$it" }
        }
        ChatNotificationHistory.channelIdFromChatUrl(openUrl)?.let { return it }
        data["open_url"]?.let { u ->
            ChatNotificationHistory.channelIdFromChatUrl(u)?.let { return it }
        }
        val title = data["conversation_title"]?.trim()?.takeIf { it.isNotEmpty() }.orEmpty()
        val sender = data["sender_name"]?.trim()?.takeIf { it.isNotEmpty() }.orEmpty()
        val msgTitle = data["title"]?.trim()?.takeIf { it.isNotEmpty() }.orEmpty()
        // The separator keeps field bounds distinct: ("ab","c") and ("a","bc") hash differently.
        val composite = listOf(title, sender, msgTitle, openUrl).joinToString("\u0001")
        if (composite.isNotBlank()) {
            val h = composite.hashCode() and 0x7fff_ffff
            return "h_$h"
        }
        return "0"
    }
}
