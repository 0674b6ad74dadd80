/*
 * Empty device-admin receiver subclass; every callback keeps the inherited behaviour.
 */
package iq.ailati.app.child

import android.app.admin.DeviceAdminReceiver

class AdminReceiver : DeviceAdminReceiver()
