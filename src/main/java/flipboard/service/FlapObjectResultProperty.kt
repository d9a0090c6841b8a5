/*
 * Exposes a property reference to the result of any FlapObjectResult.
 */
package flipboard.service

import flipboard.model.FlapObjectResult

internal val resultProperty = FlapObjectResult<*>::result
