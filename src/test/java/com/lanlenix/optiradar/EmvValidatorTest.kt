/*
 * Checks EmvValidator against a fresh RSA key pair and a SHA1withRSA signature produced in the
 * test itself.
 */
package com.lanlenix.optiradar

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Firmas RSA de EmvValidator con una clave real. */
class EmvValidatorTest {
    /**
     * A 1024-bit key, which the validator is expected to report as RSA-1024.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    private val pub = keys.public as RSAPublicKey
    /**
     * The signed data are the ASCII bytes of this hex text, not the decoded bytes.
     */
    private val data = "9F02060000000123459F3704CAFEBABE".toByteArray()
    private val sig = Signature.getInstance("SHA1withRSA").run { initSign(keys.private); update(data); sign() }
    private val v = EmvValidator()

    @Test fun rsaModulusAndExponent() {
        val ok = v.validateRsaCryptogram(sig, pub.modulus, pub.publicExponent, data)
        assertTrue(ok.isValid)
        assertEquals("RSA-1024", ok.algorithm)
        // One appended byte must make the check fail with "Firma inválida".
        val tampered = v.validateRsaCryptogram(sig, pub.modulus, pub.publicExponent, data + 1)
        assertEquals(false to "Firma inválida", tampered.isValid to tampered.error)
        // A negative modulus must come back as a result with algorithm UNKNOWN, not as an
        // exception.
        val badKey = v.validateRsaCryptogram(sig, BigInteger.valueOf(-5), pub.publicExponent, data)
        assertEquals("UNKNOWN", badKey.algorithm)
        assertTrue(badKey.error!!.startsWith("Error en validación"))
    }

    @Test fun derKeyCompareAndComponents() {
        // pub.encoded is the X.509 DER form; three arbitrary bytes must give an "Error:" result.
        assertTrue(v.validateWithPublicKeyDer(sig, pub.encoded, data).isValid)
        assertTrue(v.validateWithPublicKeyDer(sig, byteArrayOf(1, 2, 3), data).error!!.startsWith("Error:"))
        assertTrue(v.compareCryptograms(byteArrayOf(1, 2), byteArrayOf(1, 2)))
        assertFalse(v.compareCryptograms(byteArrayOf(1, 2), byteArrayOf(1, 2, 0)))
        // Only exact keys match: the lower-case 9f26 leaves CRYPTOGRAM as N/A, while 9F06 supplies
        // the AID.
        assertEquals(mapOf("AID" to "A0000000031010", "ATC" to "N/A", "CID" to "80", "CRYPTOGRAM" to "N/A", "IAD" to "N/A"),
            v.extractEmvComponents(mapOf("9F06" to "A0000000031010", "9F27" to "80", "9f26" to "AA")))
    }
}
