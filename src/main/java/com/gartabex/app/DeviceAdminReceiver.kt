/*
 * The device administrator component that setup step 1 asks the user to activate, that MainActivity
 * checks, and that CooldownManager removes at the end of the disable flow. The framework's own
 * receiver behaviour is all it needs.
 */
package com.gartabex.app

class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver()
