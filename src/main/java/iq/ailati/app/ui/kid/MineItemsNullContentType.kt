package iq.ailati.app.ui.kid

/** Items null content type. */
internal object MineItemsNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Any? = null

}
