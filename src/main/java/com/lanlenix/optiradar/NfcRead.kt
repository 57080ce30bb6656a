/*
 * Holds one NFC history entry and draws it as a rounded card: time, kind, optional UID, then
 * content lines and chip details.
 */
package com.lanlenix.optiradar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

/** Una lectura del historial NFC: hora, UID, tipo, records (contenido) e info del chip. */
data class NfcRead(val time: Long, val uid: String, val kind: String, val records: List<String>, val info: List<String>)

/** Tarjeta del historial con una lectura. */
@Composable
fun ReadCard(read: NfcRead, fmt: SimpleDateFormat) {
    /**
     * The first padding spaces cards apart outside the background, and the final 12 dp pads the
     * text inside it.
     */
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Card, RoundedCornerShape(8.dp)).padding(12.dp)) {
        // The caller supplies the date format, so one instance can serve every card.
        Text(fmt.format(Date(read.time)), color = Muted, fontSize = 11.sp)
        Text(read.kind, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // An empty UID leaves out the line entirely.
        if (read.uid.isNotEmpty()) Text("UID: ${read.uid}", color = Accent, fontSize = 13.sp)
        read.records.forEach { Text(it, color = Color.White, fontSize = 13.sp) }
        read.info.forEach { Text(it, color = Muted, fontSize = 12.sp) }
    }
}
