package flipboard.model

import flipboard.iterators.BaseModel

/** A DFP banner size. */
class DfpAdSize(val width: Int = 0, val height: Int = 0) : BaseModel()
