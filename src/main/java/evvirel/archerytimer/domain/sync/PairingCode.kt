package evvirel.archerytimer.domain.sync

import java.security.SecureRandom

/** The four-digit code a host asks of the devices that want to drive it. */
object PairingCode {
    private val random = SecureRandom()

    /**
     * Exactly four ASCII digits, leading zeros included; fresh pads 42 to "0042".
     */
    fun isValid(code: String): Boolean = code.length == 4 && code.all { it in '0'..'9' }

    /** A new random code. */
    fun fresh(): String = random.nextInt(10_000).toString().padStart(4, '0')
}
