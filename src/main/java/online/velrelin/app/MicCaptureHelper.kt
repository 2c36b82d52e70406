package online.velrelin.app

import android.content.Context
import android.media.AudioManager

/** Подготовка аудио к захвату микрофона: режим связи, микрофон не заглушён. */
internal object MicCaptureHelper {
    fun prepareAudioHardwareForCapture(context: Context) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // Any failure setting mode or mute is swallowed; with no AudioManager nothing happens.
        runCatching {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            // Явно снимаем заглушение микрофона.
            am.isMicrophoneMute = false
        }
    }
}
