/*
 * Wraps a workspace's feature settings in a single config field.
 */
package com.brivirix.service.model

data class ProvisioningWorkspaceResponse(val config: ProvisioningWorkspaceConfig)
