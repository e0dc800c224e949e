package com.lansavik.foundation.service.usersettings.manager

/**
 * The user settings service.
 */
interface UserSettingsManager

/**
 * The UserSettingsManager of a build or workspace without the service.
 */
object NoUserSettingsManagerImpl : UserSettingsManager
