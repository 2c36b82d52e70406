package online.velrelin.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import online.velrelin.app.databinding.ActivityVersionHistoryBinding

/** Shows the changelog of the portal's update manifest. */
class VersionHistoryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVersionHistoryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVersionHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.versionHistoryToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.versionHistoryBody.setText(R.string.about_changelog_loading)
        Thread({
            // A failed fetch reads as no changelog.
            val changelog = runCatching { AppUpdate.fetchManifest()?.changelog }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                if (changelog.isNullOrBlank()) {
                    binding.versionHistoryBody.setText(R.string.about_changelog_empty)
                } else {
                    binding.versionHistoryBody.text = changelog
                }
            }
        }, "stg-version-history").start()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
