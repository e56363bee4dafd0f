package net.galnotor.www.easysrteditor.util

/**
 * Request code passed to requestPermissions, used to match the permission result.
 */
const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2
