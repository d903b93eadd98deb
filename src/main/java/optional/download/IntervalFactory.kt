package optional.download

/** Milliseconds between two progress reports of a group; at most 1000. */
class IntervalFactory : () -> Long {

    /**
     * 250 ms allows four group progress reports a second.
     */
    override fun invoke(): Long = 250L
}
