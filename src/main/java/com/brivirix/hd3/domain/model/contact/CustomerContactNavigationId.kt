/*
 * Names the customer contact views that navigation can target.
 */
package com.brivirix.hd3.domain.model.contact

enum class CustomerContactNavigationId {
    Customers,
    MyFavorites,
    Trash,
    Category,
    Search,
}
