package app.dns

object ResolveErrorLog : () -> String {

    /**
     * Fixed text with no detail about which resolution failed.
     */
    override fun invoke() = "resolve error"
}
