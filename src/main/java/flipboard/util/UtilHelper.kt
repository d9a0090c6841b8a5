/*
 * Subclasses BrandSafetyMatch without adding or overriding any members.
 */
package flipboard.util

class UtilHelper : BrandSafetyMatch()
