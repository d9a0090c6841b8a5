/*
 * Sealed root whose shown subclasses are TermsAcceptance and TermsUnset.
 */
package flipboard.terms

sealed class TermsState()
