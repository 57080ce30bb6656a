/*
 * Checks an EMV cryptogram as an RSA signature over the transaction data, with the issuer key
 * built either from a modulus and exponent or from X.509 DER bytes, and always verified with
 * SHA1withRSA. Both check methods catch any exception and return a failed ValidationResult instead
 * of throwing, so callers only read the result. Two helpers compare cryptograms byte for byte and
 * read five tags from a TLV map. No state is kept between calls.
 */
package com.lanlenix.optiradar

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec

class EmvValidator {

    /**
     * Valida el criptograma EMV con la llave pública RSA del emisor (módulo y exponente).
     * La firma se verifica siempre con SHA1withRSA; [digestAlgorithm] solo se informa en el resultado.
     */
    fun validateRsaCryptogram(
        cryptogramData: ByteArray,
        issuerPublicKeyModulus: BigInteger,
        issuerPublicKeyExponent: BigInteger,
        transactionData: ByteArray,
        digestAlgorithm: String = "SHA-1"
    ): ValidationResult {
        return try {
            // 1. Reconstruir Public Key RSA del emisor
            val factory = KeyFactory.getInstance("RSA")
            // An invalid modulus or exponent makes generatePublic throw, which the catch turns
            // into an "UNKNOWN" result.
            val pubKeySpec = RSAPublicKeySpec(issuerPublicKeyModulus, issuerPublicKeyExponent)
            val publicKey = factory.generatePublic(pubKeySpec)

            // 2. Comprobar el Cryptogram usando SHA1withRSA
            val signature = Signature.getInstance("SHA1withRSA").apply {
                initVerify(publicKey)
                // update must follow initVerify; the Signature object rejects data until it has
                // been set up for verifying.
                update(transactionData)
            }
            
            val isVerified = signature.verify(cryptogramData)
            
            // The algorithm label uses the modulus bit length, so a 1024-bit modulus gives
            // "RSA-1024".
            ValidationResult(
                isValid = isVerified,
                cryptogramType = "ARQC",
                algorithm = "RSA-${issuerPublicKeyModulus.bitLength()}",
                signatureHex = cryptogramData.joinToString("") { "%02x".format(it) },
                digestAlgo = digestAlgorithm,
                error = if (isVerified) null else "Firma inválida"
            )
        } catch (e: Exception) {
            // The arguments go in constructor order: not valid, type, algorithm, empty hex,
            // digest, then the exception message.
            ValidationResult(false, "UNKNOWN", "UNKNOWN", "", "UNKNOWN", "Error en validación: ${e.message}")
        }
    }

    /**
     * Valida el criptograma con la llave pública del emisor en formato DER (X.509)
     */
    fun validateWithPublicKeyDer(
        cryptogramData: ByteArray,
        publicKeyDer: ByteArray,
        transactionData: ByteArray
    ): ValidationResult {
        return try {
            val factory = KeyFactory.getInstance("RSA")
            val pubKey = factory.generatePublic(X509EncodedKeySpec(publicKeyDer))
            // run returns the value of verify, its last expression, as isVerified.
            val isVerified = Signature.getInstance("SHA1withRSA").run {
                initVerify(pubKey)
                update(transactionData)
                verify(cryptogramData)
            }
            
            // Each byte is written as two lowercase hex digits, so 0xFF gives "ff" and the string
            // is twice the array length.
            ValidationResult(
                isValid = isVerified,
                cryptogramType = "ARQC",
                algorithm = "RSA",
                signatureHex = cryptogramData.joinToString("") { "%02x".format(it) },
                digestAlgo = "SHA-1",
                error = if (isVerified) null else "Firma inválida"
            )
        } catch (e: Exception) {
            ValidationResult(false, "UNKNOWN", "UNKNOWN", "", "UNKNOWN", "Error: ${e.message}")
        }
    }

    /**
     * Compara dos criptogramas byte a byte
     */
    fun compareCryptograms(received: ByteArray, expected: ByteArray): Boolean {
        // Arrays of different lengths are never equal, and two empty arrays are.
        return received.contentEquals(expected)
    }

    /**
     * Extrae los componentes EMV principales de los datos TLV ("N/A" si faltan)
     */
    fun extractEmvComponents(tlvData: Map<String, String>): Map<String, String> {
        // Lookups need exact key matches, so "9f26" in lowercase would not match and would give
        // "N/A".
        return mapOf(
            "AID" to (tlvData["9F06"] ?: "N/A"),
            "ATC" to (tlvData["9F13"] ?: "N/A"),
            "CID" to (tlvData["9F27"] ?: "N/A"),
            "CRYPTOGRAM" to (tlvData["9F26"] ?: "N/A"),
            "IAD" to (tlvData["9F10"] ?: "N/A")
        )
    }

    /**
     * In the results built here, error is null only when isValid is true.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val cryptogramType: String,
        val algorithm: String,
        val signatureHex: String,
        val digestAlgo: String,
        val error: String?
    )
}
