/*
 * Singleton with the connect timeout; the private constructor leaves instance, a static field for
 * Java, as the only object.
 */
package app.info

/**
 * Connection timings, in seconds.
 */
class Timing private constructor() {

    /**
     * How long a connect attempt may take before it counts as failed.
     */
    fun connectTimeout(): Int = CONNECT_TIMEOUT_SECONDS

    companion object {
        private const val CONNECT_TIMEOUT_SECONDS = 15

        @JvmField
        val instance = Timing()
    }
}
