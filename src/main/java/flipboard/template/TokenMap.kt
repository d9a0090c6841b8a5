package flipboard.template

import java.util.regex.Pattern

/**
 * The tokens of a template language: each a regular expression, in which braces stand for
 * themselves, with the id it is known by. The first that matches wins.
 */
class TokenMap {
    private val tokens = ArrayList<Pair<String, Int>>()

    /** The tokens, once compiled: group t<i> is token i. */
    var pattern: Pattern? = null
        private set

    fun add(regex: String, id: Int) {
        tokens.add(regex.replace("{", "\\{").replace("}", "\\}") to id)
    }

    fun compile() {
        pattern = Pattern.compile(tokens.indices.joinToString("|") { "(?<t$it>${tokens[it].first})" })
    }

    fun idOf(group: Int) = tokens[group].second

    val size: Int get() = tokens.size
}
