/*
 * A sealed base type that wraps a User and exposes it as user.
 */
package flipboard.service

sealed class UserHolder(val user: User)
