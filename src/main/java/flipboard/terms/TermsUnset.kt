/*
 * TermsState subclass that carries no data, unlike TermsAcceptance.
 */
package flipboard.terms

class TermsUnset: TermsState()
