package com.lansavik.foundation.service.mailstorage.manager

/**
 * The office-mail file storage that large attachments go to.
 */
interface MailStorageManager

/**
 * The MailStorageManager of a build or workspace without the service.
 */
object NoMailStorageManagerImpl : MailStorageManager
