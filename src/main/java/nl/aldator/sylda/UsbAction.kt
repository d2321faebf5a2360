package nl.aldator.sylda

/**
 * The USB action in progress on the settings screen.
 */
enum class UsbAction {
    FLASH,
    EXCHANGE_KEY
}
