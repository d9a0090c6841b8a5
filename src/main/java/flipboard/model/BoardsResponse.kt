/*
 * Deserializable response listing TocSection results, empty when none are given.
 */
package flipboard.model

import flipboard.iterators.BaseModel

class BoardsResponse(
    val results: List<TocSection> = emptyList()
) : BaseModel()
