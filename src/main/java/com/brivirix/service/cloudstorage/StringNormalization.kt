/*
 * Compares strings after NFC normalization, so composed and decomposed accents match, and a null
 * other gives false.
 */
package com.brivirix.service.cloudstorage

import java.text.Normalizer

fun String.equalToNormalize(other: String?): Boolean {
    if (other == null) {
        return false
    }
    val nfcFileName = Normalizer.normalize(this, Normalizer.Form.NFC)
    val nfcName = Normalizer.normalize(other, Normalizer.Form.NFC)
    return nfcFileName == nfcName
}
