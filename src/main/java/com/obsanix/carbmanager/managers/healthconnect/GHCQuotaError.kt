/*
 * Exception sent to the web layer when a Health Connect quota is exceeded.
 */
package com.obsanix.carbmanager.managers.healthconnect

class GHCQuotaError(message: String = "GHC_QUOTA_EXCEEDED") : Exception(message)
