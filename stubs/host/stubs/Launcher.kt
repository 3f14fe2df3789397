// Stand-in for the device's launcher: builds StartActivity under Robolectric, prints the visible
// texts of the screen, then presses each control named in -Dpress (view id names, comma-separated)
// and prints the screen that follows. Run: mvn -q test -Dtest=Launcher -Dpress=bikeBlock
// (the screens also go to target/screen.txt, since surefire keeps test output in a file).
package stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvefen.swissbikehike.StartActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val out = StringBuilder()

    private fun texts(v: View, into: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) into += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), into)
    }

    private fun show(a: Activity) {
        val lines = mutableListOf<String>()
        texts(a.window.decorView, lines)
        out.appendLine("== ${a.javaClass.simpleName}")
        lines.forEach { out.appendLine("  $it") }
    }

    @Test
    fun run() {
        LocalServer.install()
        var act: Activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        show(act)
        for (name in (System.getProperty("press") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val id = act.resources.getIdentifier(name, "id", act.packageName)
            val v = if (id != 0) act.findViewById<View>(id) else null
            if (v == null) { out.appendLine("(no control $name on ${act.javaClass.simpleName})"); continue }
            out.appendLine("-> press $name")
            v.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(act).nextStartedActivity
            if (next?.component != null) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                act = Robolectric.buildActivity(cls, next).setup().get()
            }
            show(act)
        }
        print(out)
        File(System.getProperty("screen", "target/screen.txt")).apply { parentFile?.mkdirs() }.writeText(out.toString())
    }
}
