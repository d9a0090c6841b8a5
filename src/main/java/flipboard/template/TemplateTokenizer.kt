package flipboard.template

import java.util.regex.Matcher

/**
 * Splits a template into the tokens of a TokenMap, one at a time.
 */
class TemplateTokenizer(private val template: String) {
    private lateinit var tokens: TokenMap
    private lateinit var matcher: Matcher
    private var position = 0
    private var id = -1
    private var text = ""

    fun setTokens(tokens: TokenMap) {
        this.tokens = tokens
        matcher = tokens.pattern!!.matcher(template)
    }

    /** Moves to the next token; its id, or -1 at the end of the template or where no token matches. */
    fun advance(): Int {
        id = -1
        if (position < template.length && matcher.region(position, template.length).lookingAt()) {
            val group = (0 until tokens.size).first { matcher.group("t$it") != null }
            id = tokens.idOf(group)
            text = matcher.group()
            position = matcher.end()
        }
        return id
    }

    fun tokenId() = id

    fun tokenText() = text
}
