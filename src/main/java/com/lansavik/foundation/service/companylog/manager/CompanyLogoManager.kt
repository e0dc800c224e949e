package com.lansavik.foundation.service.companylog.manager

/**
 * The company logo service.
 */
interface CompanyLogoManager

