package online.velrelin.app

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyBindingInflatesUnderTheAppTheme() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_VelreLin))
        val bindings = File("src/main/java/online/velrelin/app/databinding").list()!!.map { it.removeSuffix(".java") }
        assertEquals(17, bindings.size)
        for (name in bindings) {
            val binding = Class.forName("online.velrelin.app.databinding.$name")
                .getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as ViewBinding
            assertNotNull(name, binding.root)
        }
    }

    @Test
    fun committedIdsResolveToTheirOwnNames() {
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals("online.velrelin.app:string/app_name", res.getResourceName(R.string.app_name))
        assertEquals("online.velrelin.app:id/nav_chat_badge", res.getResourceName(R.id.nav_chat_badge))
        assertEquals("online.velrelin.app:style/ThemeOverlay.VelreLin.Dialog", res.getResourceName(R.style.ThemeOverlay_VelreLin_Dialog))
        assertEquals("online.velrelin.app:drawable/sg_item_jet", res.getResourceName(R.drawable.sg_item_jet))
    }
}
