package com.lansavik.foundation.service.mailbox.manager

/**
 * The office-mail server's API.
 */
interface OfficeMailApiManager

/**
 * The OfficeMailApiManager of a build or workspace without the service.
 */
object NoOfficeMailApiManagerImpl : OfficeMailApiManager
