/*
 * Shared Compose pieces for the tools: a dark colour palette, a header row where both the
 * on-screen arrow and the system Back gesture call one callback, and a confirmation dialog whose
 * confirm label is drawn in Bad.
 */
package com.lanlenix.optiradar

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Piezas UI compartidas por las herramientas (cabecera, confirmación).
 */

// Paleta.
val Bg = Color(0xFF0A0F14)
val Card = Color(0xFF121A22)
val Accent = Color(0xFF28E0C4)
val Warn = Color(0xFFFFC95C)
/**
 * ConfirmDialog uses this colour for its confirm label.
 */
val Bad = Color(0xFFFF6B6B)
val Muted = Color(0xFF8AA0B0)

/** Muestra el texto tal cual, nunca elidido. */
fun shown(text: String): String = text

/**
 * Cabecera de herramienta con botón de volver; el gesto Atrás del teléfono llama también a [back].
 */
@Composable
fun ToolHeader(title: String, back: () -> Unit, extra: @Composable RowScope.() -> Unit = {}) {
    // While the header is composed, this intercepts the system Back press and sends it to back.
    BackHandler { back() }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = back) { Text("←") }
        // weight(1f) gives the title all remaining width, pushing extra to the right edge.
        Text(title, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
        extra()
    }
}

/** Confirmación destructiva. */
@Composable
fun ConfirmDialog(title: String, text: String, confirmLabel: String = "Sí, borrar", onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Outside taps and Back call onDismiss, same as Cancelar; the caller must stop showing the
    // dialog from either callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel, color = Bad) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
