package flipboard.model

/**
 * The metric URLs of an ad item.
 */
class ValidAdMetrics(val values: AdMetricValues)

fun AdMetricValues.toValidAdMetrics() = ValidAdMetrics(this)
