package optional.download

/** The most files of a group that download at once. */
class ConcurrencyLimitFactory : () -> Int {

    /**
     * The tests see a group of four files served three at a time.
     */
    override fun invoke(): Int = 3
}
