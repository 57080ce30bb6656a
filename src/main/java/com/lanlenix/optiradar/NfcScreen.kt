package com.lanlenix.optiradar

import android.app.Activity
import android.content.Context
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

/** Guarda el historial en un solo hilo, en el orden de los cambios: una escritura vieja no pisa a otra nueva. */
private val saves = Executors.newSingleThreadExecutor()

/** Lector NFC integrado. Lee NDEF, datos EMV de tarjetas
 *  de pago y un resumen de lo público de cada tag, y guarda un historial. */
@Composable
fun NfcScreen(back: () -> Unit) {
    val ctx = LocalContext.current
    val activity = ctx as? Activity
    val adapter = remember { NfcAdapter.getDefaultAdapter(ctx) }
    var reads by remember { mutableStateOf<List<NfcRead>>(emptyList()) }
    var confirmClear by remember { mutableStateOf(false) }

    // Historial persistido entre sesiones.
    LaunchedEffect(Unit) { reads = NfcStore.load(ctx) }

    // Modo lector activo sincronizado con el ciclo de vida (UiLife).
    val resumed = UiLife.resumed.value
    // Keyed on resumed, so reader mode is disabled when the screen leaves the foreground and
    // enabled again when it returns.
    DisposableEffect(adapter, resumed) {
        if (adapter != null && activity != null && resumed) {
            // The presence check every 250 ms detects removal of the tag, so the same tag can be
            // read again after it is taken away.
            val opts = Bundle().apply { putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250) }
            // SKIP_NDEF_CHECK avoids the system's NDEF probe. Ndef.get in readNfcTag still finds
            // NDEF on formatted tags.
            adapter.enableReaderMode(
                activity,
                { tag -> readNfcTag(ctx, tag, activity, { reads }) { reads = it } },
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                opts,
            )
        }
        onDispose { if (adapter != null && activity != null) adapter.disableReaderMode(activity) }
    }

    if (confirmClear) {
        ConfirmDialog("¿Vaciar el historial NFC?", "Se borrarán las ${reads.size} lecturas guardadas.",
            onConfirm = { reads = emptyList(); saves.execute { NfcStore.save(ctx, emptyList()) }; confirmClear = false },
            onDismiss = { confirmClear = false })
    }

    val fmt = remember { SimpleDateFormat("dd/MM HH:mm:ss", Locale("es")) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ToolHeader("Lector NFC", back) {
            if (reads.isNotEmpty()) TextButton(onClick = { confirmClear = true }) {
                Text("Vaciar", color = Muted, fontSize = 12.sp)
            }
        }
        when {
            adapter == null -> Text("Este móvil no tiene NFC.", color = Muted, fontSize = 14.sp)
            // Checked on every recomposition. Turning NFC on does not by itself trigger a refresh.
            !adapter.isEnabled -> Text("El NFC está apagado: actívalo en los ajustes rápidos del móvil.", color = Warn, fontSize = 14.sp)
            else -> Text("📲 Acerca una etiqueta NFC a la parte de atrás del móvil (cerca de la cámara).",
                color = Accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Text("Muestra lo que la etiqueta o tarjeta enseña a cualquiera: su número de serie y su contenido público. " +
                "En pegatinas/llaveros NDEF, sus enlaces y textos. En tarjetas de pago (EMV), los datos públicos de los registros " +
                "(número y caducidad). El CVV y el criptograma no se pueden leer, y de transporte/documentos cifrados no se lee el contenido.",
            color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        LazyColumn(modifier = Modifier.padding(top = 8.dp)) {
            // Keys use the timestamp in milliseconds, so two reads within the same millisecond
            // would clash.
            items(reads, key = { it.time }) { read -> ReadCard(read, fmt) }
        }
    }
}

/** Lectura de un tag: NDEF si lo hay; si no, tecnologías crudas (NfcA/B/F/V), datos EMV de
 *  tarjetas de pago y, para tarjetas MIFARE DESFire, la versión y la lista de aplicaciones.
 *  Se deja el resultado en el historial. */
private fun readNfcTag(
    ctx: Context,
    tag: Tag,
    activity: Activity,
    current: () -> List<NfcRead>,
    done: (List<NfcRead>) -> Unit,
) {
    val records = ArrayList<String>()
    val info = ArrayList<String>()

    // A failure partway through keeps whatever records and info lines were gathered before it. An
    // entry is always added, even if nothing was read.
    runCatching {
        val ndef = Ndef.get(tag)
        if (ndef != null) readNdef(ndef, records, info) else readTech(ctx, tag, records, info)
    }

    // Tipo de tarjeta y su UID.
    val kind = when {
        // The card kind is derived from the emoji prefixes written by readTech. Changing those
        // prefixes changes the label here.
        records.any { it.startsWith("💳") } -> "Tarjeta de pago (EMV) · datos públicos"
        records.any { it.startsWith("🔧 Chip") } -> "Tarjeta DESFire · datos del chip"
        else -> NfcParse.techLabel(tag.techList.toList())
    }
    val entry = NfcRead(
        System.currentTimeMillis(),
        NfcParse.hex(tag.id ?: ByteArray(0)),
        kind,
        records,
        info,
    )
    // Readers call this from a binder thread, so state changes must happen on the UI thread.
    activity.runOnUiThread {
        // The newest read goes first. current() reads the state as it is at this moment, so reads
        // made in quick succession are not lost.
        done(listOf(entry) + current())
        saves.execute { NfcStore.save(ctx, current()) }
    }
}

/** Extrae los records NDEF de un tag con formato. */
private fun readNdef(ndef: Ndef, out: MutableList<String>, info: MutableList<String>) {
    val cached = ndef.cachedNdefMessage
    // If connect or reading fails, the message cached at discovery is used. That cached message
    // may be null for an empty tag.
    val msg: NdefMessage? = runCatching {
        ndef.connect(); ndef.ndefMessage ?: cached
    }.getOrElse { cached }
    msg?.records?.forEach { rec ->
        NfcParse.record(rec.tnf, rec.type, rec.payload)?.let { out.add(it) }
    }
    info.add("Tipo: ${NfcParse.ndefTypeLabel(ndef.type)}")
    // Used bytes count the whole serialized message, including record headers, not just the
    // payloads. An absent message counts as 0.
    info.add("Memoria: ${msg?.toByteArray()?.size ?: 0} de ${ndef.maxSize} bytes usados")
    info.add(if (ndef.isWritable) "Se puede escribir" else "Solo lectura")
    runCatching { ndef.close() }
}

/**
 * Tag sin formato NDEF: solo se leen datos públicos, sin autenticar.
 *
 *  - NfcA/NfcB: tipo de tarjeta desde ATQA/SAK y datos de protocolo.
 *  - ISO-DEP: respuesta de activación (ATS); datos EMV de los registros si hay app de pago
 *    y, si no, versión, aplicaciones y memoria libre de DESFire.
 *  - Ultralight/NTAG sin ISO-DEP: volcado de memoria (hasta 256 páginas).
 *  - NfcV (ISO 15693): System Information y hasta 64 bloques.
 *  - NfcF (FeliCa): líneas a partir del ID, el fabricante y el system code.
 */
private fun readTech(ctx: Context, tag: Tag, out: MutableList<String>, info: MutableList<String>) {
    val techs = tag.techList.map { it.substringAfterLast('.') }
    info.add("Tecnologías: ${techs.joinToString(", ")}")

    // NFC-A: tipo (SAK/ATQA); NFC-B: datos de protocolo.
    runCatching {
        NfcA.get(tag)?.let { a ->
            NfcParse.cardKind(a.sak, a.atqa)?.let { info.add("Tipo: $it") }
            // SAK is masked to 0..255 so a negative byte prints as two hex digits. For example,
            // -120 prints as 88.
            info.add("ATQA: ${NfcParse.hex(a.atqa)} · SAK: %02X".format(a.sak.toInt() and 0xFF))
        }
        NfcB.get(tag)?.let { b -> info.add("Datos de protocolo: ${NfcParse.hex(b.protocolInfo)}") }
    }

    if ("IsoDep" in techs) {
        // Respuesta de activación (ATS), o la de capa alta si no hay historical bytes.
        runCatching {
            IsoDep.get(tag)?.let { iso ->
                val ats = iso.historicalBytes ?: iso.hiLayerResponse
                if (ats != null && ats.isNotEmpty()) {
                    info.add("Respuesta de activación (ATS): ${NfcParse.hex(ats)}")
                }
            }
        }
        // EMV primero; DESFire solo si no hay app EMV.
        val certs = runCatching { runBlocking { emvCards(ctx, tag) } }.getOrNull().orEmpty()
        if (certs.isNotEmpty()) {
            // Una entrada por aplicación EMV.
            certs.forEach { c ->
                out.add("💳 ${if (c.appLabel != "(no disponible)") c.appLabel else "Tarjeta EMV"} · AID ${c.aid}")
                if (c.pan != "(no disponible)") out.add("💳 Número: ${c.pan.chunked(4).joinToString(" ")}")
                if (c.certExpiry != "(no disponible)") out.add("📅 Vence: ${c.certExpiry}")
                if (c.cardholderName != "(no disponible)") out.add("👤 ${c.cardholderName}")
                if (c.issuerCountry != "(no disponible)") out.add("🌍 País emisor: ${c.issuerCountry}")
                out.add("🔒 CVC/CVV: (no disponible) — no está en el chip (solo impreso)")
            }
            info.add("Tarjeta de pago (EMV): datos públicos de los registros. El CVV y el criptograma NO se pueden leer.")
        } else {
            // DESFire is probed only when no EMV application answered, so a payment card never
            // receives native DESFire commands.
            runCatching { IsoDep.get(tag)?.let { readDesfire(it, out) } }
        }
    }

    // Ultralight/NTAG sin ISO-DEP: volcado de hasta 256 páginas de memoria.
    if ("MifareUltralight" in techs && "IsoDep" !in techs) {
        // The connection is closed before the dump is formatted. An exception in readPages skips
        // the close and the output lines, but the tag is released when the session ends.
        runCatching {
            MifareUltralight.get(tag)?.let { ul ->
                ul.connect()
                val dump = UltralightDump.dump(UltralightDump.MAX_PAGES) { ul.readPages(it) }
                runCatching { ul.close() }
                if (dump.isNotEmpty()) {
                    out.add("🧷 Memoria volcada: ${UltralightDump.totalPages(dump)} páginas (${UltralightDump.totalPages(dump) * UltralightDump.BYTES_PER_PAGE} bytes)")
                    UltralightDump.formatLines(dump).forEach { out.add("   $it") }
                }
            }
        }
    }

    // Etiquetas ISO 15693 (NFC-V): System Information y volcado de hasta 64 bloques,
    // hasta el primero que no responda.
    if ("NfcV" in techs) {
        runCatching {
            NfcV.get(tag)?.let { v ->
                v.connect()
                val systemInfo = runCatching { v.transceive(NfcVInfo.systemInfoCmd()) }.getOrNull()
                val parsed = systemInfo?.let { NfcVInfo.parseSystemInfo(it) }
                if (parsed == null) {
                    out.add("🏷️ Etiqueta ISO 15693: no respondió al System Information.")
                } else {
                    NfcVInfo.formatSystemInfo(parsed).forEach { out.add("🏷️ $it") }
                    // The read is capped at 64 blocks even when System Information reports more.
                    // An unknown count reads no blocks.
                    val blocks = minOf(parsed.blockCount ?: 0, 64)
                    for (b in 0 until blocks) {
                        // Stops at the first block that fails or cannot be formatted, so a locked
                        // block hides every block after it.
                        val block = runCatching { v.transceive(NfcVInfo.readSingleBlockCmd(b)) }.getOrNull()
                            ?: break
                        val line = NfcVInfo.formatBlock(b, block) ?: break
                        out.add("   $line")
                    }
                }
                runCatching { v.close() }
            }
        }
    }

    // FeliCa: ID, fabricante y system code.
    if ("NfcF" in techs) {
        runCatching {
            NfcF.get(tag)?.let { f ->
                FelicaInfo.lines(tag.id, f.manufacturer, f.systemCode).forEach { out.add("🎴 $it") }
            }
        }
    }

    // This note is added even when ISO-DEP is absent. Tags with ISO-DEP get the EMV or DESFire
    // note instead.
    if ("IsoDep" !in techs) {
        info.add("Sin formato NDEF: solo se muestra lo que la etiqueta expone abiertamente.")
    }
}

/** Tarjetas MIFARE DESFire (ISO-DEP): comandos nativos sin autenticar vía
 *  IsoDep.transceive. Añade a [out] el chip, su cifrado, memoria y fabricación, la lista de
 *  aplicaciones y la memoria libre; si no responde como DESFire, solo una línea de aviso. */
private fun readDesfire(iso: IsoDep, out: MutableList<String>) {
    runCatching {
        // The ISO-DEP connection may already be open from the ATS read, so it is only opened when
        // needed. It is closed once at the end, even if a step fails.
        if (!iso.isConnected) iso.connect()
        // A 2000 ms timeout covers several round trips per command. Each 0xAF continuation is a
        // separate transceive call.
        iso.timeout = 2000
        // GetVersion (0x60): se exigen al menos 28 bytes y que empiecen por 0x04.
        val version = desfireNative(iso, byteArrayOf(0x60))
        // The status byte has already been stripped, so 28 bytes is the joined payload of all
        // GetVersion frames. For example, three frames of 8, 8 and 15 data bytes give 31. A first
        // byte other than 0x04 is treated as not DESFire.
        val v = if (version != null && version.size >= 28 && (version[0].toInt() and 0xFF) == 0x04)
            DesfireVersion.parse(version) else null
        if (v == null) {
            out.add("🔧 Tarjeta con app (no es DESFire ni EMV legible): su contenido va cifrado y no se lee.")
        } else {
            out.add("🔧 Chip: ${v.vendor} ${v.chip}")
            out.add("🔐 Cifrado del chip: ${v.cipher}")
            out.add("💾 Memoria del chip: ${v.storage}")
            out.add("🏭 Fabricación: ${v.production}")
            // Each follow-up command has its own runCatching, so a failure listing applications
            // still lets free memory be read.
            runCatching {
                // 0x6A = GetApplicationIDs: lista de AIDs de aplicación.
                val apps = desfireNative(iso, byteArrayOf(0x6A))
                if (apps != null) {
                    val aids = DesfireApps.parseAids(apps)
                    out.add(
                        if (aids.isEmpty()) "📂 0 aplicaciones"
                        else "📂 ${aids.size} aplicaciones · AIDs ${aids.joinToString(", ")}"
                    )
                }
            }
            runCatching {
                // 0x6E = GetFreeMemory: bytes libres.
                val free = desfireNative(iso, byteArrayOf(0x6E))
                free?.let { DesfireApps.parseFreeMemory(it) }?.let { bytes ->
                    out.add("💽 Memoria libre: ${DesfireApps.freeMemoryHuman(bytes)}")
                }
            }
        }
    }
    runCatching { iso.close() }
}

/** Ejecuta un comando nativo DESFire sobre ISO-DEP y devuelve los datos acumulados. El
 *  primer byte de cada respuesta es el estado: con 0xAF se pide la continuación enviando
 *  0xAF, hasta el estado 0x00 o una respuesta vacía. Devuelve null con cualquier otro
 *  estado o si la comunicación falla. */
private fun desfireNative(iso: IsoDep, command: ByteArray): ByteArray? = runCatching {
    // Response bytes after the status byte are appended from every frame, so a chained reply
    // arrives as one continuous buffer. An error frame's bytes are appended too, but that path
    // returns null, so they are discarded.
    val out = ByteArrayOutputStream()
    var rsp = iso.transceive(command)
    while (true) {
        // An empty frame ends the exchange with whatever has been gathered so far, which may
        // itself be empty, rather than treating it as an error.
        if (rsp.isEmpty()) return@runCatching out.toByteArray()
        val status = rsp[0].toInt() and 0xFF
        if (rsp.size > 1) out.write(rsp, 1, rsp.size - 1)   // datos del encadenado
        when (status) {
            0x00 -> return@runCatching out.toByteArray()    // éxito: todos los datos acumulados
            // Only the continuation byte is sent back. The card keeps the pending command, so the
            // loop runs until it reports 0x00 or another status.
            0xAF -> rsp = iso.transceive(byteArrayOf(0xAF.toByte())) // continuación
            else -> return@runCatching null
        }
    }
    // Reached only if the loop exits without returning. Any transceive exception is caught by
    // runCatching and also yields null.
    null
}.getOrNull()
