package com.lanlenix.optiradar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Estado de vida de la interfaz compartido por el proceso.
 */
object UiLife {
    /** Si la Activity está en primer plano. */
    val resumed: MutableState<Boolean> = mutableStateOf(true)
}
