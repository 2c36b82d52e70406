package online.velrelin.app.map

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The map editor's canvas, as activity_map_editor holds it. */
class MapEditorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
