/*
 * TermsState variant that carries an accepted flag.
 */
package flipboard.terms

class TermsAcceptance(val accepted: Boolean): TermsState()
