package online.velrelin.app

/** Ключ группы чатов и тег/id summary-уведомления группы. */
object ChatNotificationGroups {
    const val GROUP_KEY_ALL_THREADS = "stg_all_chat_threads"
    const val SUMMARY_TAG = "stg_chat_group_summary"
    /**
     * Cancelling the group summary needs both this id and SUMMARY_TAG.
     */
    const val SUMMARY_NOTIFICATION_ID = 700_770
}
