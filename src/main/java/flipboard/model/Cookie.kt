/*
 * Immutable cookie record; as a data class, equality compares name, domain and value.
 */
package flipboard.model

import flipboard.iterators.BaseModel

data class Cookie(val name: String, val domain: String, val value: String) : BaseModel()
