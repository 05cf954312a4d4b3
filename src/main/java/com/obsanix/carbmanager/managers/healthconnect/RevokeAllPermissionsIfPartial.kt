package com.obsanix.carbmanager.managers.healthconnect

/**
 * If only some of the permissions are granted, revokes all of them such that the next time
 * the user is given the option once again to grant / deny the full set of permissions.
 */
suspend fun HealthConnectManager.revokeAllPermissionsIfPartial() {
    if (!hasPartialPermissions()) {
        return
    }

    val permissionController = healthConnectClient.permissionController
    // This revokes every permission the app holds, not only the missing ones, so the user starts
    // again from none.
    permissionController.revokeAllPermissions()
}
