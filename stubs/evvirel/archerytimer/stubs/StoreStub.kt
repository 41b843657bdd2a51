package evvirel.archerytimer.stubs

/**
 * Stands for the app store, which a desktop machine lacks: it shows which page would open (a line on
 * stderr) and sells nothing.
 */
class StoreStub(private val show: (String) -> Unit = System.err::println) {
    val storeName: String = "the store"

    fun openStore(page: String) = show("store stand-in: would open the store page of $page")
}
