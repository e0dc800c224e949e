package com.lansavik.foundation.service.pubcontact.manager

/**
 * The customer contacts service.
 */
interface CustomerContactManager

/**
 * The CustomerContactManager of a build or workspace without the service.
 */
object NoCustomerContactManagerImpl : CustomerContactManager
