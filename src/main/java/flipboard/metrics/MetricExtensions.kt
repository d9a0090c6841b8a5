/*
 * Returns displayName when set, otherwise a localized label built from type and the raw count.
 */
package flipboard.metrics

import flipboard.model.Metric

fun Metric.displayText(): String? {
    return if (displayName != null) displayName else MetricUtils.displayName(type, raw)
}
