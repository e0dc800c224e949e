package com.lansavik.foundation.service.schedulesend.manager

/**
 * The scheduled sending service.
 */
interface ScheduledEmailManager

/**
 * The ScheduledEmailManager of a build or workspace without the service.
 */
object NoScheduledEmailManagerImpl : ScheduledEmailManager
