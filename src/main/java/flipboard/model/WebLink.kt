package flipboard.model

import flipboard.iterators.BaseModel

/**
 * An item holding a web link (ie. string displayed and URL).
 */
class WebLink(
    val title: String,  val url: String
) : BaseModel()
