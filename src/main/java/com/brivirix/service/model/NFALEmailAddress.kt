package com.brivirix.service.model

class NFALEmailAddress(val emailAddress: String, val ownerEmailAddress:String?) {

    // Appends the owner address after "::" when one is set
    fun toBuild() : String {
        // An empty owner is treated like null, which avoids a trailing "::".
        if (ownerEmailAddress == null || ownerEmailAddress.isEmpty()) return emailAddress
        return emailAddress + "::" + ownerEmailAddress
    }
}
