package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.MultiAutoCompleteTextView
import com.tokenautocomplete.TokenCompleteTextView
import flipboard.core.R
import flipboard.gui.comments.CommentItemSource
import flipboard.model.MentionLink
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.ActivityUtils
import flipboard.util.CrashLogger
import flipboard.util.ThreadUtil
import rx.Observable
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import java.util.regex.Pattern

/**
 * Comment field that displays mentions as tokens and allows multiple mentions.
 * <br></br>
 * Some important classes to bear in mind and get familiar with if you're going to look at this are:
 * <ul>
 * <li>[MultiAutoCompleteTextView.Tokenizer] - pretty important as it determines what we autocomplete and how. Take a
 * look at findTokenEnd vs findTokenStart and terminateToken.</li>
 * </ul>
 */
open class FLMentionEditText : TokenCompleteTextView<SearchResultItem> {

    private lateinit var adapter: SearchListAdapter

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    /**
     * Each token is shown as "@" plus the item's title in the brand colour.
     */
    final override fun getViewForObject(`object`: SearchResultItem): View {
        return FLStaticTextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.brand_red))
            setText("@" + `object`.title)
        }
    }

    /**
     * The token for typed text completed with nobody picked from the dropdown; it names no user.
     */
    override fun defaultObject(completionText: String): SearchResultItem = SearchResultItem().apply {
        title = completionText
        searchTerm = completionText
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        ActivityUtils.configurePaint(paint)

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.FLTextView)
            var weight = a.getString(R.styleable.FLTextView_fontweight)
            if (weight == null) {
                weight = "normal"
                // If the text style is bold, use that as the font weight.
                val textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle")
                // The raw attribute is read as a hex string; 0x1 is bold and 0x3 is bold plus
                // italic.
                if (textStyle != null && (textStyle == "0x1" || textStyle == "0x3")) {
                    weight = "bold"
                }
            }

            if (!isInEditMode) {
                typeface = FlipboardManager.instance.getTypefaceForWeight(weight)
            }
            // Make all fields use a text input by default
            val inputTypeAttr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType")
            // Integer.decode accepts the "0x" form. A missing attribute gives 0, and the OR always
            // sets the text class.
            val inputType = inputTypeAttr?.let { Integer.decode(it) } ?: 0
            setInputType(inputType or InputType.TYPE_CLASS_TEXT)
            a.recycle()
        }

        // Set up search list adapter
        adapter = SearchListAdapter(context)
        setAdapter(adapter)

        performBestGuess(false)

        // Set up the tokenizer so that a mention token starts at the last '@'
        setSplitChar('\u26A1')
        setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion)
        setTokenizer(object : MultiAutoCompleteTextView.Tokenizer {
            override fun terminateToken(seq: CharSequence) = "$seq "

            override fun findTokenEnd(seq: CharSequence, cursor: Int) = cursor

            override fun findTokenStart(seq: CharSequence, cursor: Int): Int {
                // Scans back from the cursor for the nearest '@'. In "hi @bo" with the cursor at 6
                // this returns 3. Index 0 is not compared, but the loop falls out at 0.
                var i = cursor - 1
                while (i > 0) {
                    if (seq[i] == '@') {
                        return i
                    }
                    i--
                }
                return i
            }
        })

        isLongClickable = true

    }

    open fun setSearchResults(searchResults: List<SearchResultItem>?) {
        // A null list shows a single loading row. The dropdown is always shown afterwards, even
        // for an empty list.
        ThreadUtil.assertOnMainThread("SearchListAdapter:clear")
        adapter.items.clear()
        adapter.notifyDataSetChanged()
        if (searchResults == null) {
            val searchResultItem = SearchResultItem().apply {
                feedType = SearchResultItem.FEED_TYPE_LOADING
            }
            ThreadUtil.assertOnMainThread("SearchListAdapter:add_item")
            adapter.items.add(searchResultItem)
            adapter.notifyDataSetChanged()
        } else {
            ThreadUtil.assertOnMainThread("SearchListAdapter:addAll_items")
            adapter.items.addAll(searchResults)
            adapter.notifyDataSetChanged()
        }

        showDropDown()
    }

    /**
     * Collects a mention link for each token, locating it in the text in which
     * the tokens are replaced by their titles.
     */
    open fun getMentions(): List<MentionLink> {
        // Trimmed here but not in getStrippedText, so these offsets refer to the trimmed text.
        var fullText = text.toString().trim { it <= ' ' }
        val objects = `objects`
        val mentions = ArrayList<MentionLink>(objects.size)

        for (searchResult in objects) {
            val searchTerm = "\u26A1${searchResult.searchTerm}"
            // The index is taken after earlier objects' tokens have been replaced. replace then
            // swaps every occurrence, not just the one found.
            val searchIndex = fullText.indexOf(searchTerm)
            fullText = fullText.replace(searchTerm, searchResult.title)
            // The pair is start offset and title length: in "hi ⚡bob" with title "Bob Smith" this
            // gives [3, 9].
            val location = intArrayOf(searchIndex, searchResult.title.length)
            // A token that is not found gives -1. That case is logged and skipped rather than sent
            // as a mention.
            if (location[0] >= 0 && location[1] <= fullText.length) {
                mentions.add(MentionLink(searchResult.userid, location))
            } else {
                CrashLogger.logNonFatal(RuntimeException("Invalid text location for mention"),
                        "Full text was '$fullText'\nsearchResult title was '${searchResult.title}'")
            }
        }

        return mentions
    }

    /**
     * Adds a mention token for the given user.
     */
    fun addMention(mentionUserId: String, mentionName: String) {
        val s = SearchResultItem().apply {
            searchTerm = mentionName
            title = mentionName
            userid = mentionUserId
        }
        addObject(s, mentionName)
    }

    /**
     * Replaces each '⚡searchTerm' token with its title.
     */
    open fun getStrippedText(): String {
        var fullText = text.toString()

        for (searchResult in objects) {
            val searchTerm = "\u26A1${searchResult.searchTerm}"
            fullText = fullText.replace(searchTerm, searchResult.title)
        }
        return fullText
    }

    /**
     * Focus is cleared before the IME handles back, so the field loses focus as the keyboard
     * closes.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Drop focus when back is pressed.
            clearFocus()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    /**
     * Adds a TextWatcher that searches for users to mention when an '@' mention is typed.
     * Only active for the "flipboard" service.
     */
    fun addMentionWatcher(context: Context, service: String?, commentsSource: CommentItemSource?) {
        addTextChangedListener(object : SimpleTextWatcher() {
            private var lastText: CharSequence? = null

            override fun afterTextChanged(editable: Editable) {
                // The watcher stays attached for other services but does nothing.
                if (service == null || service != "flipboard") {
                    return
                }
                val text = this@FLMentionEditText.text
                // Only text before the cursor is matched, so a mention being typed mid-text is
                // still detected.
                val currentText = text.subSequence(0, selectionEnd)

                // Each edit overwrites this, so an older search's results are ignored in onNext.
                lastText = currentText
                val matcher = MENTION_PATTERN.matcher(currentText)
                if (matcher.matches()) {
                    // The loading row is only shown when no results are already on screen.
                    if (!this@FLMentionEditText.isPopupShowing) {
                        this@FLMentionEditText.setSearchResults(null)
                    }
                    val searchTerm = matcher.group(1)!!

                    // Get the main response for search terms
                    var searchTermsObservable = FlipboardManager.instance.flap
                            .searchUsers(searchTerm, "profile")
                            .flatMap { response -> Observable.from(response.searchResultItems) }

                    // Now get the stuff from the comments
                    val commentsObservable = commentsSource?.feedItem?.commentary?.commentary?.let { commentaries ->
                        val name = searchTerm.substring(1, searchTerm.length)
                        // Author matching uses the term without its leading '@'.
                        val avatarSize = context.resources.getDimensionPixelSize(R.dimen.author_icon_size)
                        Observable.from(commentaries)
                                .filter(CommentItemSource.AuthorFilter(name))
                                .map(CommentItemSource.AuthorMapper(avatarSize, searchTerm, context))
                    } ?: Observable.empty()

                    // Merged results are de-duplicated by userid, keeping the first seen. Each one
                    // gets the typed searchTerm so the token can be found in the text later.
                    searchTermsObservable = Observable.merge(searchTermsObservable, commentsObservable)

                    // and display
                    searchTermsObservable
                            .distinct { it.userid }
                            .doOnNext { it.searchTerm = searchTerm }
                            .toList()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Observer<List<SearchResultItem>> {
                                // On failure the dropdown is closed, so the loading row does not
                                // linger.
                                override fun onError(e: Throwable) {
                                    e.printStackTrace()
                                    dismissDropDown()
                                }

                                override fun onCompleted() {
                                    // Nothing needs to happen here
                                }

                                override fun onNext(searchResultItems: List<SearchResultItem>) {
                                    // Only show results if the text hasn't changed since the search started
                                    if (currentText == lastText) {
                                        setSearchResults(searchResultItems)
                                    }
                                }
                            })
                }
            }
        })
    }

    companion object {
        private val MENTION_PATTERN = Pattern.compile(".*(@[a-zA-Z0-9]+)$")
    }

}
