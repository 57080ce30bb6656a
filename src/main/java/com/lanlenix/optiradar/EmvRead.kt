package com.lanlenix.optiradar

// Una lectura EMV: la lista de certificados leidos, con marca de tiempo.
data class EmvRead(val at: Long, val certs: List<Emv.EmvCert>)
