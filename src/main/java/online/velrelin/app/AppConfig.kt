package online.velrelin.app

/** Hosts of the portal that the app treats as its own site (loaded inside the WebView). */
object AppConfig {
    val ALLOWED_HOSTS: Set<String> = setOf(
        "game-portal.example",
        "portal.example",
        "app-site.example",
        "cabinet.example",
    )
}
