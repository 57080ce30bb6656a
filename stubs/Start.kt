// Arranque de la app con Robolectric como anfitrión (aquí no hay teléfono): lanza MainActivity, con el
// NFC presente y encendido (-Dnfc=off apagado, -Dnfc=none sin NFC), ejecuta los pasos de -Dsteps en orden,
// separados por "|", e imprime los textos de la pantalla; guarda la pantalla en target/screen.png.
//   card:<archivo>  acerca una tarjeta de stubs/cards     tap:<texto>  pulsa ese texto
//   back  Atrás del sistema     pause / resume / restart  ciclo de vida de la actividad
//   bin:<dígitos>  BinLookup.fetch     update:<versión>  UpdateCheck.check  (-Dserver=http://127.0.0.1:<puerto>)
package stubs

import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.nfc.NfcAdapter
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.lanlenix.optiradar.BinLookup
import com.lanlenix.optiradar.MainActivity
import com.lanlenix.optiradar.UpdateCheck
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter

/** Prepara el NFC de Robolectric: presente y encendido, apagado ("off") o ausente ("none"). Antes de lanzar la actividad. */
fun nfc(mode: String): NfcAdapter? {
    val app = ApplicationProvider.getApplicationContext<Application>()
    ShadowNfcAdapter.setNfcHardwareExists(mode != "none")
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, mode != "none")
    return NfcAdapter.getDefaultAdapter(app)?.also { shadowOf(it).setEnabled(mode != "off") }
}

/** Acerca una tarjeta de prueba: la app la recibe por su callback del modo lector. */
fun present(adapter: NfcAdapter, card: String) = shadowOf(adapter).dispatchTagDiscovered(StandInCard(File(card)).tag())

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        val adapter = nfc(System.getProperty("nfc", "on"))
        System.getProperty("server")?.let { BinLookup.handyBase = it; BinLookup.binlistBase = it; UpdateCheck.base = it }
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        System.getProperty("steps", "").split("|").filter { it.isNotBlank() }.forEach { step ->
            val arg = step.substringAfter(':')
            println("> $step")
            when (step.substringBefore(':')) {
                "card" -> present(adapter!!, arg)
                "tap" -> rule.onNodeWithText(arg).performClick()
                "back" -> Espresso.pressBackUnconditionally()
                "pause" -> scenario.moveToState(Lifecycle.State.STARTED)
                "resume" -> scenario.moveToState(Lifecycle.State.RESUMED)
                "restart" -> { Thread.sleep(1000); scenario.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }
                "bin" -> println(runBlocking { BinLookup.fetch(arg) }.let { (i, e) -> i?.let { BinLookup.describe(it) } ?: e })
                "update" -> println(runBlocking { UpdateCheck.check(arg) } ?: "sin actualización")
                else -> error("paso desconocido: $step")
            }
            rule.waitForIdle()
        }
        var open = scenario.state != Lifecycle.State.DESTROYED
        if (open) scenario.onActivity { open = !it.isFinishing }
        if (!open) return println("(la actividad se cerró)")
        println("== Pantalla:")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        scenario.onActivity { a ->
            val view = (dialog?.window ?: a.window).decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Captura: target/screen.png")
    }

    private fun printTexts(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        n.children.forEach { printTexts(it) }
    }
}
