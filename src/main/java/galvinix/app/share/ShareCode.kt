package galvinix.app.share

import java.security.SecureRandom

/** Share codes are six digits, zero-padded. */
object ShareCode {
    /**
     * nextInt gives 0 to 999999; padding keeps six digits, so 42 becomes "000042".
     */
    fun new(random: SecureRandom = SecureRandom()): String =
        random.nextInt(1_000_000).toString().padStart(6, '0')
}
