/*
 * Shows the NFC screen in a dark Material theme and publishes through UiLife.resumed whether the
 * activity is in the foreground.
 */
package com.lanlenix.optiradar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme

/** Pantalla única: el lector NFC; volver cierra la app. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Accent, background = Bg, surface = Card)) {
                NfcScreen(back = { finish() })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // True only between onResume and onPause; it is cleared before super.onPause runs.
        UiLife.resumed.value = true
    }

    override fun onPause() {
        UiLife.resumed.value = false
        super.onPause()
    }
}
