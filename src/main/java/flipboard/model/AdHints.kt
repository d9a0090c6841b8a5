/*
 * Deserializable model holding the list of ad units carried as hints.
 */
package flipboard.model

import flipboard.iterators.BaseModel

class AdHints : BaseModel() {

    var units: List<AdUnit> = emptyList()
}
