package online.velrelin.app

import android.app.Activity
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/** Запись голосового сообщения с микрофона: AAC в файл .m4a в кэше приложения. */
class NativeVoiceRecorder(private val activity: Activity) {
    class Recording(val file: File, val durationSeconds: Int)

    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    private var startedAt = 0L

    /** Starts a new recording; the failure holds the reason. */
    fun start(): Result<Unit> = runCatching {
        cancel()
        val file = File.createTempFile("stg_voice_", ".m4a", activity.cacheDir)
        var rec: MediaRecorder? = null
        try {
            rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(activity) else @Suppress("DEPRECATION") MediaRecorder()
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
        } catch (e: Exception) {
            rec?.release()
            file.delete()
            throw e
        }
        recorder = rec
        outFile = file
        startedAt = SystemClock.elapsedRealtime()
    }

    /** Ends the recording; null when none was running or nothing was recorded. */
    fun stop(): Recording? {
        val file = finish() ?: return null
        if (file.length() == 0L) {
            file.delete()
            return null
        }
        val seconds = ((SystemClock.elapsedRealtime() - startedAt + 500) / 1000).toInt().coerceAtLeast(1)
        return Recording(file, seconds)
    }

    /** Stops a running recording and deletes its file. */
    fun cancel() {
        finish()?.delete()
    }

    /** Stops and releases the recorder; its file, or null when none ran or stopping failed (the file is then deleted). */
    private fun finish(): File? {
        val rec = recorder ?: return null
        val file = outFile
        recorder = null
        outFile = null
        val stopped = runCatching { rec.stop() }.isSuccess
        rec.release()
        if (!stopped) file?.delete()
        return file.takeIf { stopped }
    }
}
