package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.model.signature.SignatureContentData
import com.brivirix.hd3.domain.model.signature.SignatureMimeData

/**
 * The app's MIME handling.
 */
interface EmlManager {
    /**
     * A signature's parts as the one HTML text the server keeps.
     */
    fun convertSignatureContentDataTo(content: SignatureContentData): SignatureMimeData
}
