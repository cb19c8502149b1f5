package app.util

/**
 * Matches a connected Bluetooth device against a profile's stored device names.
 */
class BluetoothNameMatcher {
    companion object {
        /**
         * True when [deviceName] is one of the comma-separated names in [storedDevices] (as
         * SetStatus joins them), compared without surrounding blanks.
         */
        fun matches(storedDevices: String?, deviceName: String?): Boolean {
            if (storedDevices.isNullOrEmpty() || deviceName.isNullOrEmpty()) return false
            val name = deviceName.trim()
            return storedDevices.split(",").any { it.trim() == name }
        }
    }
}
