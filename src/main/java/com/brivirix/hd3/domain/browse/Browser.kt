/*
 * Pairs a list kind with the NFALManager that serves it. The constructor is private, so every
 * Browser comes from one of the companion factories, one per Kind, and kind and manager are always
 * set together.
 */
package com.brivirix.hd3.domain.browse

import com.brivirix.hd3.domain.manager.NFALManager

/**
 * What a browse repository lists, and the NFAL manager that reaches its service.
 */
class Browser private constructor(val kind: Kind, val nfalManager: NFALManager) {
    /**
     * Each kind is a view of customer contacts: all, favourites, search, by label, or trash.
     */
    enum class Kind {
        CustomerContacts,
        CustomerFavoriteContacts,
        SearchCustomerContacts,
        CustomerLabelContacts,
        TrashCustomerContacts,
    }

    companion object {
        fun createCustomerContacts(manager: NFALManager) = Browser(Kind.CustomerContacts, manager)
        fun createCustomerFavoriteContacts(manager: NFALManager) = Browser(Kind.CustomerFavoriteContacts, manager)
        fun createSearchCustomerContacts(manager: NFALManager) = Browser(Kind.SearchCustomerContacts, manager)
        fun createCustomerLabelContacts(manager: NFALManager) = Browser(Kind.CustomerLabelContacts, manager)
        fun createTrashCustomerContacts(manager: NFALManager) = Browser(Kind.TrashCustomerContacts, manager)
    }
}
