package com.lansavik.foundation.service.organizationchart.manager

/**
 * The organisation chart service.
 */
interface OrganizationChartManager

/**
 * The OrganizationChartManager of a build or workspace without the service.
 */
object NoneOrganizationChartManagerImpl : OrganizationChartManager
