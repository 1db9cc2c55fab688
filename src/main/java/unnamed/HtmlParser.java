/*
 * Turns a page's HTML-like markup into a FormScreen tree of blocks and widgets, and collects any
 * redirect or refresh the page asks for. One cursor, pos, walks the chars array. nextToken
 * classifies what lies at the cursor into tokenType, and parseElement dispatches on the lowercased
 * leading letters of each start tag, often recursing for nested content. Items are built in
 * pending and handed to commitPending, which adds them to the open container in current;
 * attachPending instead opens a new block and makes it current. process drives the whole pass and
 * then schedules any redirect, after which getRoot returns the result.
 */
package unnamed;

public final class HtmlParser
{
    /**
     * The tree being built. The constructor creates it empty, and process sets it to null when the
     * page ends up with no content, so getRoot can return null after parsing.
     */
    private FormScreen root;
    /**
     * Set to true near the end of process, before any redirect is scheduled, so it is also true
     * when process returns false.
     */
    boolean parsed;
    /**
     * Cursor state shared by every method: chars is the whole page, pos the index of the next char
     * to read and length its size. peek and peekAhead return -1 at or past length, and every
     * scanning loop treats -1 as end of input.
     */
    private char[] chars;
    private int pos;
    private int length;
    /**
     * Both stay null when UrlEncoder.splitBase returns null. Every href, src, action and redirect
     * target passes through UrlEncoder.resolve with these two values, so relative links depend on
     * them.
     */
    private String baseHost;
    private String basePath;
    // 1 start tag, 2 end tag, 3 text, 4 comment or declaration, 5 end of input
    private int tokenType = 4;
    /**
     * The open container that commitPending adds items to. Containers point to their parent
     * through the view field, which attachPending, process and the block parsers follow when a
     * block is closed.
     */
    private Container current;
    /**
     * The item under construction, handed from a tag parser to commitPending or attachPending,
     * which clear it. Handlers for go, postfield, prev and refresh read the link item their
     * enclosing tag left here, so its value between nested calls matters.
     */
    private CompositeElement pending;
    /**
     * Placeholder element created for a card id; a page that holds nothing else counts as empty.
     */
    private CompositeElement cardPlaceholder;
    /**
     * Redirect target collected from meta, card, go or postfield tags, already resolved against
     * the page unless a meta content gave it without the url= prefix.
     */
    private String redirectUrl;
    /**
     * A delay in milliseconds; -1 means none was asked for. A non-negative delay or a non-null
     * redirectUrl makes process schedule a load once parsing ends.
     */
    private int refreshMillis = -1;

    /**
     * Keeps the page url as root's storeKey, which process later uses as the default redirect
     * target, and splits it into the host and path used to resolve relative links.
     */
    private HtmlParser(char[] pageChars, String pageUrl)
    {
        chars = pageChars;
        length = chars.length;
        root = FormScreen.create();
        root.storeKey = pageUrl;
        String[] bases;
        if ((bases = UrlEncoder.splitBase(pageUrl)) != null)
        {
            baseHost = bases[0];
            basePath = bases[1];
        }
    }

    /**
     * Creates a parser over the given page characters.
     *
     * @param tagData    page characters
     * @param requestUrl page url, used to resolve relative links
     * @return the parser, or null when there is no data
     */
    public static HtmlParser create(char[] tagData, String requestUrl)
    {
        if (tagData == null)
        {
            return null;
        }
        return new HtmlParser(tagData, requestUrl);
    }

    /**
     * Runs the whole parse and must come before getRoot gives a finished tree. Returns true when
     * the page asked for no redirect or refresh, and false once it has posted one; the task is
     * then also recorded on root when the page is not empty.
     */
    public final boolean process()
    {
        // Text before the first '<' is dropped, since the loop below starts at the first tag.
        skipUntil('<');
        current = root;
        // Top-level loop. Start tags go to parseElement; end tags found here are ignored, because
        // nextToken has already consumed them whole, and comments never reach this loop.
        while (tokenType != 5)
        {
            nextToken(true);
            if (tokenType == 3)
            {
                // Loose text becomes a plain text block. Since current starts as root,
                // commitPending first wraps it in a default block so it never sits directly in
                // root.
                pending = BlockListView.create(readText('<', false));
                commitPending(false, null);
            }
            else if (tokenType == 1)
            {
                parseElement();
            }
        }
        // Closes whatever block is still open. Block parsers such as parseDiv can leave current on
        // their block after its end tag, so it is trimmed and given to its parent here, and that
        // parent in turn to root when it is not root itself.
        current.trimChildren();
        Container parent;
        if ((parent = (Container) current.view) != null && current.children != null)
        {
            parent.addChild(current);
            parent.trimChildren();
        }
        current = parent;
        if (current != null && current != root)
        {
            root.addChild(current);
        }
        root.trimChildren();

        // Read before root can become null below, because a redirect on an empty page still needs
        // the page url as its default target.
        String storeKey = root.storeKey;
        // cardPlaceholder is set only once a card id was committed, so root has at least one block
        // here. A page whose only content is that placeholder, one block holding one child, counts
        // as empty.
        if (cardPlaceholder != null && root.children.length == 1 && ((Container) root.children[0]).children.length == 1)
        {
            root.children = null;
        }
        cardPlaceholder = null;
        // A page that produced no child at all counts as empty, and getRoot will return null.
        if (root.children == null)
        {
            root = null;
        }
        parsed = true;
        // Neither a delay nor a target was found, so parsing ends with no follow-up load.
        if (refreshMillis < 0 && redirectUrl == null)
        {
            return true;
        }

        //redirect or refresh

        refreshMillis = refreshMillis < 0 ? 1000 : refreshMillis;
        // A refresh without a target reloads the page's own url, and a target without a delay
        // waits 1000 ms. For a meta refresh with content "5" and no url, refreshMillis is 5000 and
        // redirectUrl becomes storeKey.
        redirectUrl = redirectUrl == null ? storeKey : redirectUrl;
        // The task returned for redirectUrl, with the computed delay, is wrapped in an input event
        // of type 3 and code 303 and posted to the command queue, both for empty and non-empty
        // pages.
        DownloadTask task = ConnectionManager.getInstance().loadWithTimeout(redirectUrl, 1000, 1, refreshMillis);
        InputEvent ev = new InputEvent();
        ev.type = 3;
        ev.code = 303;
        ev.data = task;
        App.CommandQueue.getInstance().post(ev);

        // An empty page still posts the event above, but has no root on which to record the task.
        if (root == null)
        {
            return false;
        }

        // The task is also stored on root as a pair tagged "d", the same addEntry form the script
        // branch uses with the tag "c".
        root.addEntry(new Object[]{"d", task});
        return false;
    }

    /**
     * Before process this is the empty screen made by the constructor; after it, the finished
     * tree, or null for a page without content.
     */
    public final FormScreen getRoot()
    {
        return root;
    }

    /**
     * Called with pos on the first char of a start tag's name. Names are matched letter by letter
     * through peek and peekAhead with lowercasing, mostly by first letter and a few fixed
     * positions. A branch either handles the element and returns, or breaks to the shared tail at
     * the end, which skips through the next '>'. Names that match no branch take the tail, so the
     * tag is skipped while its content is parsed by the caller as usual.
     */
    private void parseElement()
    {
        int attrState;
        switch (peek(true))
        {
            case 'a':
            {
                // pos now sits after the 'a'. A bare a tag goes on below. A longer name is handled
                // as anchor only when its sixth letter is 'r'; any other longer name breaks to the
                // tail and is skipped.
                pos++;
                if (!isWhitespace(peek(false)) && peek(false) != '>')
                {
                    if (peekAhead(4, true) == 'r')
                    {
                        advance(4);
                        parseAnchorOrDo(false);
                        return;
                    }
                    break;
                }
                // A self-closed or truncated link tag ends here and creates nothing; readTagEnd
                // has already consumed the "/>".
                if ((attrState = readTagEnd()) < 0)
                {
                    return;
                }
                // Attribute names are recognised by their first letter only. 'i' and 'c' both set
                // the key, 'i' marking it as an id, and whichever comes later wins.
                boolean selectable = false;
                String modifier = null;
                String href = null;
                String target = null;
                String linkType = null;
                String linkName = null;
                while (peek(false) != -1 && attrState > 0)
                {
                    switch (peek(true))
                    {
                        // A "/>" ends the tag and the method returns with no link created, since a
                        // self-closed link has no text.
                        case '/':
                            pos++;
                            skipWhitespace();
                            pos++;
                            return;
                        case '>':
                            pos++;
                            attrState = 0;
                            break;
                        case 'a':
                            linkType = readAttrValue();
                            break;
                        case 'c':
                            advance(5); //class
                            selectable = false;
                            modifier = readAttrValue();
                            break;
                        case 'h':
                            advance(4); //href
                            // Resolved here, before the link item is built, so the item only ever
                            // sees absolute or base-resolved targets.
                            href = UrlEncoder.resolve(readAttrValue(), baseHost, basePath);
                            break;
                        case 'i':
                            selectable = true;
                            modifier = readAttrValue();
                            break;
                        case 'j':
                            target = readAttrValue();
                            break;
                        case 'n':
                            linkName = readAttrValue();
                            break;
                        case 'o':
                            skipAttribute();
                            break;
                        default:
                            skipAttribute();
                            break;
                    }
                }
                // Reads the link's content. Only text produces an item; the first start tag either
                // becomes a linked image or is handed back to the caller, and the first end tag
                // finishes the link.
                while (tokenType != 5)
                {
                    nextToken(true);
                    if (tokenType == 3)
                    {
                        String text = readText('<', false);
                        // The link is created only when text follows. When ofUrl gives null,
                        // nothing is added and the method returns, so the rest of the content is
                        // parsed by the caller as ordinary markup.
                        TextItem3 link = TextItem3.ofUrl(href);
                        pending = link;
                        if (pending == null)
                        {
                            return;
                        }
                        link.setTarget(target);
                        link.setType(linkType);
                        // Committed before loadSource and setHint run, so the item is already
                        // inside current while its text and hint are set.
                        commitPending(selectable, modifier);
                        link.loadSource(text);
                        link.setHint(linkName);
                    }
                    else if (tokenType == 1)
                    {
                        // An image start tag inside the link becomes a linked image carrying this
                        // href and the link's key, in place of a text link.
                        if (peek(true) == 'i')
                        {
                            advance(3); //img
                            parseImage(href, selectable, modifier);
                            return;
                        }
                        // Any other start tag is rewound to its '<' so that the caller's loop
                        // tokenizes the same tag again and parses it normally.
                        skipToTag('<');
                        return;
                    }
                    else if (tokenType == 2)
                    {
                        return;
                    }
                }
                return;
            }
            case 'b':
            {
                // A name starting "base" is only skipped: the position moves to its '>' and the
                // shared tail steps past it.
                if (peekAhead(1, true) == 'a' && peekAhead(2, true) == 's' && peekAhead(3, true) == 'e')
                {
                    advance(3);
                    skipUntil('>');
                    break;
                }
                if (peekAhead(1, true) == 'r')
                {
                    parseLineBreak();
                    return;
                }
                // Matched by its fourth letter 'y', after "br" has been ruled out above.
                if (peekAhead(3, true) == 'y')
                {
                    advance(3); //body
                    if ((attrState = readTagEnd()) < 0)
                    {
                        break;
                    }
                    // Body attributes starting with 'c' or 'i' set root's tag, with tagIsId
                    // telling the two apart; the later one wins.
                    while (peek(false) != -1 && attrState > 0)
                    {
                        switch (peek(true))
                        {
                            case '/':
                                pos++;
                                skipWhitespace();
                                pos++;
                                skipUntil('>');
                                pos++;
                                return;
                            case '>':
                                pos++;
                                attrState = 0;
                                break;
                            case 'c':
                                root.tagIsId = false;
                                root.tag = readAttrValue();
                                break;
                            case 'i':
                                root.tagIsId = true;
                                root.tag = readAttrValue();
                                break;
                            default:
                                skipAttribute();
                                break;
                        }
                    }
                    // Body content is parsed until the end of input. End tags do not stop this
                    // loop, so everything after the body start tag is handled here and process's
                    // own loop then finds tokenType 5 at once.
                    while (tokenType != 5)
                    {
                        nextToken(true);
                        if (tokenType == 3)
                        {
                            pending = BlockListView.create(readText('<', false));
                            commitPending(false, null);
                        }
                        else if (tokenType == 1)
                        {
                            parseElement();
                        }
                    }
                    skipUntil('>');
                    pos++;
                    return;
                }
                // Button is recognised by its second letter 'u' and sixth letter 'n'.
                if (peekAhead(1, true) == 'u' && peekAhead(5, true) == 'n')
                {
                    advance(5); //button
                    if ((attrState = readTagEnd()) >= 0)
                    {
                        boolean selectable = false;
                        String modifier = null;
                        String target = null;
                        int columns = 0;
                        boolean enabled = true;
                        String value = null;
                        while (peek(false) != -1 && attrState > 0)
                        {
                            switch (peek(true))
                            {
                                case '/':
                                    pos++;
                                    skipWhitespace();
                                    pos++;
                                    skipUntil('>');
                                    pos++;
                                    return;
                                case '>':
                                    pos++;
                                    attrState = 0;
                                    break;
                                case 'c':
                                    selectable = false;
                                    modifier = readAttrValue();
                                    break;
                                case 'd':
                                    // Disabled is recognised from letters two, three and eight of
                                    // the attribute name; the whole attribute is then skipped
                                    // whatever its value.
                                    if (peekAhead(1, true) == 'i' && peekAhead(2, true) == 's' && peekAhead(7, true) == 'd')
                                    {
                                        advance(4);
                                        enabled = false;
                                    }
                                    skipAttribute();
                                    break;
                                case 'i':
                                    selectable = true;
                                    modifier = readAttrValue();
                                    break;
                                case 'j':
                                    target = readAttrValue();
                                    break;
                                case 's':
                                    // Only an 's' attribute whose second letter is 'i' gives the
                                    // column count. A value that does not parse keeps the earlier
                                    // count, 0 by default.
                                    if (peekAhead(1, true) != 'i')
                                    {
                                        skipAttribute();
                                        break;
                                    }
                                    advance(4);
                                    try
                                    {
                                        columns = Integer.parseInt(readAttrValue());
                                    }
                                    catch (Exception e)
                                    {
                                        // keeps the previous size
                                    }
                                    break;
                                case 'v':
                                    value = readAttrValue();
                                    break;
                                default:
                                    skipAttribute();
                                    break;
                            }
                        }
                        // Without a value attribute the label is the text up to the next '<'. In
                        // both cases the shared tail afterwards skips through the next '>', which
                        // normally consumes the button's end tag.
                        if (value == null)
                        {
                            value = readText('<', false);
                        }
                        if (value != null)
                        {
                            pending = LinkItem.newEmpty();
                            ((LinkItem) pending).setTarget(null, value);
                            ((LinkItem) pending).setUrl(target, true);
                            ((LinkItem) pending).setColumns(columns);
                            if (!enabled)
                            {
                                // A selected value of -1 is the marker every form control in this
                                // parser gets when disabled.
                                pending.selected = -1;
                            }
                            commitPending(selectable, modifier);
                        }
                    }
                }
                break;
            }
            case 'c':
            {
                // Card attributes are read first, then its content. An 'i' attribute commits its
                // placeholder at once, so the placeholder comes before every item of the card's
                // own content.
                if (peekAhead(1, true) == 'a' && peekAhead(2, true) == 'r' && peekAhead(3, true) == 'd')
                {
                    advance(3); //card
                    if ((attrState = readTagEnd()) < 0)
                    {
                        return;
                    }
                    while (peek(false) != -1 && attrState > 0)
                    {
                        switch (peek(true))
                        {
                            case '/':
                                pos++;
                                skipWhitespace();
                                pos++;
                                return;
                            case '>':
                                pos++;
                                attrState = 0;
                                break;
                            // An id adds an empty placeholder item carrying the card id. process
                            // uses cardPlaceholder to treat a page with nothing else as empty.
                            case 'i':
                                cardPlaceholder = BlockListView.create("");
                                pending = cardPlaceholder;
                                ((BlockListView) pending).setHint(readAttrValue());
                                commitPending(false, null);
                                break;
                            case 'o':
                                // An 'o' attribute counts as a redirect when its third letter is
                                // 't' or its eighth letter is 'f'. Its value is resolved, and the
                                // delay becomes 0 unless an earlier tag already set one.
                                if (peekAhead(2, true) != 't' && peekAhead(7, true) != 'f')
                                {
                                    skipAttribute();
                                    break;
                                }
                                redirectUrl = UrlEncoder.resolve(readAttrValue(), baseHost, basePath);
                                refreshMillis = refreshMillis < 0 ? 0 : refreshMillis;
                                break;
                            case 't':
                                // A 't' attribute sets the page label shown for root.
                                root.label = readAttrValue();
                                break;
                            default:
                                skipAttribute();
                                break;
                        }
                    }
                    // Unlike body, card content stops at the first end tag this loop meets,
                    // whatever its name; nextToken has already consumed that end tag.
                    while (tokenType != 5)
                    {
                        nextToken(true);
                        if (tokenType == 3)
                        {
                            pending = BlockListView.create(readText('<', false));
                            commitPending(false, null);
                        }
                        else if (tokenType == 1)
                        {
                            parseElement();
                        }
                        else if (tokenType == 2)
                        {
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 'd':
                // pos is now after the 'd'. "div" opens a block, and "do" counts only when the
                // char after it is not a lowercase letter.
                pos++;
                if (peek(true) == 'i' && peekAhead(1, true) == 'v')
                {
                    parseDiv();
                    return;
                }
                if (peek(true) == 'o')
                {
                    pos++; //do
                    if (!(peek(false) >= 'a' && peek(false) <= 'z'))
                    {
                        parseAnchorOrDo(true);
                        return;
                    }
                }
                break;
            case 'f':
            {
                pos++;
                if (peek(true) == 'o' && peekAhead(1, true) == 'r' && peekAhead(2, true) == 'm')
                {
                    advance(2); //orm
                    if ((attrState = readTagEnd()) < 0)
                    {
                        return;
                    }
                    // The form block is attached before its attributes are read, so the 'a', 'c',
                    // 'i' and 'm' cases below write to the new block through current.
                    pending = GridMenu.createDefault();
                    attachPending();
                    while (peek(false) != -1 && attrState > 0)
                    {
                        switch (peek(true))
                        {
                            case '/':
                                pos++;
                                skipWhitespace();
                                pos++;
                                return;
                            case '>':
                                pos++;
                                attrState = 0;
                                break;
                            case 'a':
                                // An 'a' attribute whose third letter is 't' sets the block's url,
                                // resolved against the page; one whose fourth letter is 'e' has
                                // its value read and dropped; others are skipped.
                                if (peekAhead(2, true) == 't')
                                {
                                    ((GridMenu) current).url = UrlEncoder.resolve(readAttrValue(), baseHost, basePath);
                                }
                                else if (peekAhead(3, true) == 'e')
                                {
                                    readAttrValue();
                                }
                                else
                                {
                                    skipAttribute();
                                }
                                break;
                            case 'c':
                                current.tagIsId = false;
                                current.tag = readAttrValue();
                                break;
                            case 'i':
                                current.tagIsId = true;
                                current.tag = readAttrValue();
                                break;
                            // The check is case-sensitive, so only a value starting with lowercase
                            // 'g' leaves directMode off; an uppercase "GET" turns it on.
                            case 'm':
                                String method;
                                if ((method = readAttrValue()) != null && method.charAt(0) != 'g') //any method but get
                                {
                                    ((GridMenu) current).directMode = true;
                                }
                                break;
                            default:
                                skipAttribute();
                                break;
                        }
                    }
                    // Form content: text becomes text blocks, start tags are parsed recursively,
                    // and an end tag reaching this loop ends the form.
                    while (tokenType != 5)
                    {
                        nextToken(true);
                        if (tokenType == 3)
                        {
                            pending = BlockListView.create(readText('<', false));
                            commitPending(false, null);
                        }
                        else if (tokenType == 1)
                        {
                            parseElement();
                        }
                        else if (tokenType == 2)
                        {
                            break;
                        }
                        // Needed because an end tag read by this loop's nextToken would end the
                        // form. Any text between such a skipped end tag and the next '<' is
                        // dropped with it.
                        skipWhitespace();
                        // skips an end tag other than the form's own
                        if (peek(false) == '<' && peekAhead(1, false) == '/' && peekAhead(2, true) != 'f')
                        {
                            pos++;
                            skipUntil('<');
                        }
                    }
                    // Unlike div, the form block is closed here: it is added to root only when it
                    // got children, and current goes back to root either way.
                    current.trimChildren();
                    if (current.children != null)
                    {
                        root.addChild(current);
                    }
                    current = root;
                    return;
                }
                // A name spelled "font" has its whole content dropped: skipToEndTag('f', 1) stops
                // at the first end tag whose name starts with 'f', and the tail then steps past
                // its '>'.
                if (peek(true) == 'o' && peekAhead(1, true) == 'n' && peekAhead(2, true) == 't')
                {
                    advance(3);
                    skipToEndTag('f', 1);
                }
                break;
            }
            case 'g':
            {
                // go reads the link item its enclosing tag left in pending; with none, its target
                // becomes the page redirect instead.
                if (peekAhead(1, true) == 'o')
                {
                    advance(2); //go
                    LinkItem linkItem = (LinkItem) pending;
                    // Only a go with attributes does anything. A bare "<go>" or a self-closed tag
                    // returns here without reading content and without the shared tail.
                    if ((attrState = readTagEnd()) > 0)
                    {
                        String method = null;
                        while (peek(false) != -1 && attrState > 0)
                        {
                            switch (peek(true))
                            {
                                case '/':
                                    pos++;
                                    skipWhitespace();
                                    pos++;
                                    attrState = -1;
                                    continue;
                                case '>':
                                    pos++;
                                    attrState = 0;
                                    continue;
                                case 'a':
                                case 'h':
                                    // An 'a' or 'h' attribute gives the target unless its fourth
                                    // letter is 'e' and eighth 'c', in which case it is skipped.
                                    // The continue statements avoid the skipAttribute at the
                                    // bottom of the loop.
                                    if (peekAhead(3, true) == 'e' && peekAhead(7, true) == 'c')
                                    {
                                        break;
                                    }
                                    advance(4);
                                    String url = UrlEncoder.resolve(readAttrValue(), baseHost, basePath);
                                    if (linkItem == null)
                                    {
                                        redirectUrl = url;
                                        refreshMillis = refreshMillis < 0 ? 0 : refreshMillis;
                                        continue;
                                    }
                                    linkItem.setUrl(url, false);
                                    continue;
                                case 'm':
                                    // The method value is kept only when there is a link item;
                                    // otherwise the break falls through to skipAttribute, which
                                    // consumes the rest of the attribute.
                                    advance(6);
                                    if (linkItem != null)
                                    {
                                        method = readAttrValue();
                                        continue;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            skipAttribute();
                        }
                        // Append mode is set when the method is missing or starts with 'g' in
                        // either case, and cleared for any other method; with no link item neither
                        // call is made.
                        if (linkItem != null && (method == null || method.toLowerCase().charAt(0) == 'g'))
                        {
                            linkItem.setAppendMode(true);
                        }
                        else if (linkItem != null)
                        {
                            linkItem.setAppendMode(false);
                        }
                        // Skipped when the go closed itself with "/>" (attrState is -1). Text inside is
                        // dropped, and child tags such as postfield go through parseElement while
                        // pending still holds the link item.
                        while (tokenType != 5 && attrState >= 0)
                        {
                            nextToken(true);
                            if (tokenType == 3)
                            {
                                skipUntil('<');
                            }
                            else if (tokenType == 1)
                            {
                                parseElement();
                            }
                            else if (tokenType == 2)
                            {
                                return;
                            }
                        }
                    }
                    return;
                }
                break;
            }
            case 'i':
            {
                pos++;
                // pos is now after the 'i'. "img" becomes a plain image with no link, and "input"
                // builds a form control below.
                if (peek(true) == 'm' && peekAhead(1, true) == 'g')
                {
                    advance(1); //mg
                    parseImage(null, false, null);
                    return;
                }
                if (peek(true) == 'n' && peekAhead(1, true) == 'p' && peekAhead(2, true) == 'u' && peekAhead(3, true) == 't')
                {
                    advance(3); //input
                    if ((attrState = readTagEnd()) < 0)
                    {
                        return;
                    }
                    // Every attribute is collected first; the kind of item is chosen only after
                    // the tag ends, from the first letter of the type.
                    boolean selectable = false;
                    String key = null;
                    String type = null;
                    boolean checked = false;
                    String name = null;
                    String value = null;
                    boolean enabled = true;
                    String source = null;
                    int size = 0;
                    String alt = null;
                    String title = null;
                    int maxLength = 0;
                    String target = null;
                    while (peek(false) != -1 && attrState > 0)
                    {
                        switch (peek(true))
                        {
                            // Unlike most tags, "/>" here only ends the attribute loop, so a
                            // self-closed input still becomes an item.
                            case '/':
                                pos++;
                                skipWhitespace();
                                pos++;
                                attrState = 0;
                                break;
                            case '>':
                                pos++;
                                attrState = 0;
                                break;
                            case 'a':
                                alt = readAttrValue();
                                break;
                            case 'c':
                                // An attribute starting "ch" marks the control checked and clears
                                // any key read so far; other 'c' attributes set the key as a
                                // non-id.
                                if (peekAhead(1, true) == 'h')
                                {
                                    skipAttribute();
                                    checked = true;
                                    key = null;
                                    break;
                                }
                                key = readAttrValue();
                                selectable = false;
                                break;
                            case 'd':
                                if (peekAhead(1, true) == 'i' && peekAhead(2, true) == 's' && peekAhead(7, true) == 'd')
                                {
                                    enabled = false;
                                }
                                skipAttribute();
                                break;
                            case 'i':
                                selectable = true;
                                key = readAttrValue();
                                break;
                            case 'j':
                                target = readAttrValue();
                                break;
                            case 'm':
                                // An 'm' attribute counts only when its ninth letter is 'h'; a
                                // value that does not parse gives 0, which setLimits receives as
                                // is.
                                if (peekAhead(8, true) != 'h')
                                {
                                    attrState = 20;
                                    break;
                                }
                                try
                                {
                                    maxLength = Integer.parseInt(readAttrValue());
                                }
                                catch (Exception e)
                                {
                                    maxLength = 0;
                                }
                                break;
                            case 'n':
                                name = readAttrValue();
                                break;
                            case 's':
                                // 's' with second letter 'r' is the image source, resolved against
                                // the page; otherwise only an attribute whose fourth letter is 'e'
                                // gives the size.
                                if (peekAhead(1, true) == 'r')
                                {
                                    source = UrlEncoder.resolve(readAttrValue(), baseHost, basePath);
                                    break;
                                }
                                if (peekAhead(3, true) != 'e')
                                {
                                    attrState = 20;
                                    break;
                                }
                                try
                                {
                                    size = Integer.parseInt(readAttrValue());
                                }
                                catch (Exception e)
                                {
                                    size = 0;
                                }
                                break;
                            case 't':
                                if (peekAhead(1, true) == 'y')
                                {
                                    type = readAttrValue();
                                }
                                else
                                {
                                    title = readAttrValue();
                                }
                                break;
                            case 'v':
                                value = readAttrValue();
                                break;
                            default:
                                attrState = 20;
                                break;
                        }
                        // 20 marks an attribute that is skipped
                        if (attrState == 20)
                        {
                            skipAttribute();
                            // Back to 1 so the loop goes on with the next attribute after the
                            // skipped one.
                            attrState = 1;
                        }
                    }
                    // A missing type counts as text. The type is lowercased and matched on its
                    // first letter, so type="Checkbox" reaches the 'c' case just as "checkbox"
                    // does.
                    if (type == null)
                    {
                        type = "text";
                    }
                    switch ((type = type.toLowerCase()).charAt(0))
                    {
                        case 'b':
                            // A 'b' type builds a button item only when a value was given; its 'j'
                            // value becomes the url and size the columns.
                            if (value != null)
                            {
                                pending = LinkItem.newEmpty();
                                ((LinkItem) pending).setTarget(name, value);
                                ((LinkItem) pending).setUrl(target, true);
                                ((LinkItem) pending).setColumns(size);
                            }
                            break;
                        case 'c':
                            pending = CheckBox.create(value, name);
                            if (pending != null)
                            {
                                ((CheckBox) pending).setChecked(checked);
                            }
                            break;
                        case 'h':
                            pending = InputItem.createFixed(name, value);
                            break;
                        case 'i':
                            pending = LinkItem2.createLink(alt, source, title);
                            break;
                        case 'p':
                            pending = InputItem.createLabel(name);
                            if (pending != null)
                            {
                                ((InputItem) pending).setLimits(maxLength, size);
                            }
                            break;
                        case 'r':
                            // Types starting "re" build an item through newSubmit; every other
                            // type starting with 'r' builds a radio button.
                            if (type.charAt(1) == 'e')
                            {
                                pending = LinkItem.newSubmit(name, value);
                                if (pending != null)
                                {
                                    ((LinkItem) pending).setColumns(size);
                                }
                                break;
                            }
                            pending = RadioButton.create(value, name);
                            break;
                        case 's':
                            pending = LinkItem.newLink(name, value);
                            if (pending != null)
                            {
                                ((LinkItem) pending).setColumns(size);
                            }
                            break;
                        case 't':
                            pending = InputItem.createCustom(name, value);
                            if (pending != null)
                            {
                                ((InputItem) pending).setLimits(maxLength, size);
                            }
                            break;
                        default:
                            break;
                    }
                    if (!enabled && pending != null)
                    {
                        pending.selected = -1;
                    }
                    // Returns without the shared tail, because the start tag has already been
                    // consumed through its '>'.
                    commitPending(selectable, key);
                    return;
                }
                break;
            }
            case 'j':
                // Chosen by a second letter 's'. The value of the next attribute that has '=' is
                // looked up through Browser.lookup; when found it is recorded on root tagged "c"
                // and run at once, while parsing is still going on.
                if (peekAhead(1, true) == 's')
                {
                    advance(1);
                    String source;
                    if ((source = readAttrValue()) != null)
                    {
                        skipUntil('>');
                        pos++;
                        Request script;
                        if ((script = Browser.lookup(source)) != null)
                        {
                            root.addEntry(new Object[]{"c", script});
                            script.run();
                        }
                    }
                    return;
                }
                break;
            case 'l':
                // A self-closed or attribute-less link tag is ignored. Otherwise 'h' gives a
                // resolved url and 't' a value compared exactly with "self/css"; on a match a
                // LoginTask is made for the url with this parser as callback and started.
                if (peekAhead(1, true) == 'i' && peekAhead(2, true) == 'n' && peekAhead(3, true) == 'k')
                {
                    advance(3);
                    if ((attrState = readTagEnd()) <= 0)
                    {
                        return;
                    }
                    String rel = null;
                    String url = null;
                    while (peek(false) != -1 && attrState > 0)
                    {
                        switch (peek(true))
                        {
                            case '/':
                                pos++;
                                skipWhitespace();
                                pos++;
                                attrState = 0;
                                break;
                            case '>':
                                pos++;
                                attrState = 0;
                                break;
                            case 'h':
                                url = UrlEncoder.resolve(readAttrValue(), baseHost, basePath);
                                break;
                            case 't':
                                rel = readAttrValue();
                                break;
                            default:
                                skipAttribute();
                                break;
                        }
                    }
                    LoginTask cssAuth;
                    if ("self/css".equals(rel) && (cssAuth = LoginTask.forCallback(url, this)) != null)
                    {
                        cssAuth.start();
                    }
                    return;
                }
                break;
            case 'm':
            {
                // meta: a refresh can come from a url attribute, from content of the form
                // "delay;target", or from both.
                if (peekAhead(1, true) == 'e' && peekAhead(2, true) == 't' && peekAhead(3, true) == 'a')
                {
                    advance(3); //meta
                    if ((attrState = readTagEnd()) <= 0)
                    {
                        return;
                    }
                    String value = null;
                    boolean refresh = false;
                    while (peek(false) != -1 && attrState > 0)
                    {
                        switch (peek(true))
                        {
                            case '/':
                                pos++;
                                skipWhitespace();
                                pos++;
                                attrState = 0;
                                break;
                            case '>':
                                pos++;
                                attrState = 0;
                                break;
                            case 'c':
                                value = readAttrValue();
                                break;
                            case 'h':
                                // An 'h' attribute whose value is anything but "refresh", compared
                                // case-sensitively, cancels every redirect and refresh found so
                                // far, skips to the next '<' and returns without reading further
                                // attributes.
                                if (!"refresh".equals(readAttrValue()))
                                {
                                    skipUntil('<');
                                    refreshMillis = -1;
                                    redirectUrl = null;
                                    return;
                                }
                                refresh = true;
                                break;
                            case 'u':
                                redirectUrl = UrlEncoder.resolve(readAttrValue(), baseHost, basePath);
                                break;
                            default:
                                skipAttribute();
                                break;
                        }
                    }
                    // Nothing to do when no url attribute was given and the content cannot
                    // describe a refresh.
                    if (redirectUrl == null && (value == null || !refresh))
                    {
                        return;
                    }
                    // Without a url the content must hold "delay;target". For content "5;
                    // URL=next.html", value becomes "5", the trimmed rest "URL=next.html" matches
                    // the four-char prefix case-insensitively, and "next.html" is resolved. A
                    // target without that prefix is kept unresolved; a ';' at index 0 or none
                    // gives up.
                    if (redirectUrl == null)
                    {
                        int split;
                        if ((split = value.indexOf(';')) < 1)
                        {
                            return;
                        }
                        redirectUrl = value;
                        value = value.substring(0, split);
                        redirectUrl = redirectUrl.substring(split + 1).trim();
                        if (redirectUrl.length() > 3
                                && toLowerIf(redirectUrl.charAt(0), true) == 'u' && toLowerIf(redirectUrl.charAt(1), true) == 'r'
                                && toLowerIf(redirectUrl.charAt(2), true) == 'l' && toLowerIf(redirectUrl.charAt(3), true) == '=')
                        {
                            redirectUrl = UrlEncoder.resolve(redirectUrl.substring(4), baseHost, basePath);
                        }
                    }
                    // The delay is in seconds: "5" becomes 5000 ms. With only a url attribute,
                    // value is null, parseInt throws and refreshMillis becomes -1; process still
                    // redirects, using its 1000 ms default.
                    try
                    {
                        refreshMillis = Integer.parseInt(value) * 1000;
                    }
                    catch (Exception e)
                    {
                        refreshMillis = -1;
                    }
                    return;
                }
                // After 'm', the letters p, u, c, k, e, r select a menu block whose children are
                // toggle items.
                if (peekAhead(1, true) == 'p' && peekAhead(2, true) == 'u' && peekAhead(3, true) == 'c' && peekAhead(4, true) == 'k'
                        && peekAhead(5, true) == 'e' && peekAhead(6, true) == 'r')
                {
                    advance(6);
                    if ((attrState = readTagEnd()) < 0)
                    {
                        return;
                    }
                    // The menu block is attached before its attributes, so 'c' and 'i' set its tag
                    // through current.
                    SlideMenu slideMenu = new SlideMenu(new ThemeStyle(1));
                    slideMenu.setSpacing(1, 1, 0);
                    pending = slideMenu;
                    attachPending();
                    while (peek(false) != -1 && attrState > 0)
                    {
                        switch (peek(true))
                        {
                            case '/':
                                pos++;
                                skipWhitespace();
                                pos++;
                                return;
                            case '>':
                                pos++;
                                attrState = 0;
                                break;
                            case 'c':
                                current.tagIsId = false;
                                current.tag = readAttrValue();
                                break;
                            case 'i':
                                current.tagIsId = true;
                                current.tag = readAttrValue();
                                break;
                            default:
                                skipAttribute();
                                break;
                        }
                    }
                    // One token of look-ahead decides the menu's fate: anything but a start tag
                    // beginning with 't' makes current revert to the parent without the menu being
                    // added, and input is skipped to a "/mpu" sequence and past the next '>'.
                    nextToken(true);
                    if (tokenType != 1 || peek(true) != 't')
                    {
                        // without toggles the whole block is skipped
                        current = (Container) current.view;
                        while (peek(false) != -1
                                && (peek(false) != '/' || peekAhead(1, true) != 'm' || peekAhead(2, true) != 'p' || peekAhead(3, true) != 'u'))
                        {
                            pos++;
                        }
                        skipUntil('>');
                        pos++;
                        return;
                    }
                    // The first token has already been read, so the loop handles it first and
                    // fetches the next one at the bottom.
                    while (tokenType != 5)
                    {
                        if (tokenType == 3)
                        {
                            pending = BlockListView.create(readText('<', false));
                            commitPending(false, null);
                        }
                        else if (tokenType == 1 && peek(true) == 't')
                        {
                            int toggleAttrState;
                            // Each 't' start tag becomes a toggle item: once its attributes end,
                            // the text up to the next '<' is its label, and the skip to '>'
                            // consumes that end tag. A self-closed or truncated 't' tag adds
                            // nothing.
                            if ((toggleAttrState = readTagEnd()) >= 0)
                            {
                                boolean toggleSelectable = false;
                                String toggleModifier = null;
                                toggle:
                                while (true)
                                {
                                    if (peek(false) == -1 || toggleAttrState <= 0)
                                    {
                                        pending = ToggleItem.create(readText('<', false));
                                        commitPending(toggleSelectable, toggleModifier);
                                        skipUntil('>');
                                        pos++;
                                        break;
                                    }
                                    switch (peek(true))
                                    {
                                        case '/':
                                            pos++;
                                            skipWhitespace();
                                            pos++;
                                            break toggle;
                                        case '>':
                                            pos++;
                                            toggleAttrState = 0;
                                            break;
                                        case 'c':
                                            toggleSelectable = false;
                                            toggleModifier = readAttrValue();
                                            break;
                                        case 'i':
                                            toggleSelectable = true;
                                            toggleModifier = readAttrValue();
                                            break;
                                        default:
                                            skipAttribute();
                                            break;
                                    }
                                }
                            }
                        }
                        else if (tokenType == 1)
                        {
                            parseElement();
                        }
                        else if (tokenType == 2)
                        {
                            break;
                        }
                        nextToken(true);
                    }
                    // Closes the menu: it joins its parent only when it holds children, and when
                    // that parent is not root, the parent is added to root and current returns to
                    // root.
                    current.trimChildren();
                    Container parent = (Container) current.view;
                    if (current.children != null)
                    {
                        parent.addChild(current);
                        parent.trimChildren();
                    }
                    current = parent;
                    if (current != null && current != root)
                    {
                        root.addChild(current);
                        current = root;
                    }
                    return;
                }
                // The letters "ml" build a text button from the text after the tag, with href
                // resolved against the page; the 'j' value is passed to setText. The shared tail
                // then consumes the end tag.
                if (peekAhead(1, true) == 'l')
                {
                    advance(1);
                    if ((attrState = readTagEnd()) >= 0)
                    {
                        String href = null;
                        boolean selectable = false;
                        String modifier = null;
                        String target = null;
                        while (peek(false) != -1 && attrState > 0)
                        {
                            switch (peek(true))
                            {
                                case '/':
                                    pos++;
                                    skipWhitespace();
                                    pos++;
                                    skipUntil('>');
                                    pos++;
                                    return;
                                case '>':
                                    pos++;
                                    attrState = 0;
                                    break;
                                case 'c':
                                    selectable = false;
                                    modifier = readAttrValue();
                                    break;
                                case 'h':
                                    href = UrlEncoder.resolve(readAttrValue(), baseHost, basePath);
                                    break;
                                case 'i':
                                    selectable = true;
                                    modifier = readAttrValue();
                                    break;
                                case 'j':
                                    target = readAttrValue();
                                    break;
                                default:
                                    skipAttribute();
                                    break;
                            }
                        }
                        pending = TextButton.create(readText('<', false), href);
                        if (pending != null)
                        {
                            ((TextButton) pending).setText(target);
                            commitPending(selectable, modifier);
                        }
                    }
                    break;
                }
                // After 'm', the letters "search" build a search item and "wap" a web link item,
                // both through parseSearchOrWap and the shared tail.
                if (peekAhead(1, true) == 's' && peekAhead(2, true) == 'e' && peekAhead(3, true) == 'a'
                        && peekAhead(4, true) == 'r' && peekAhead(5, true) == 'c' && peekAhead(6, true) == 'h')
                {
                    advance(6);
                    // The tail consumes the end tag that follows the text read by parseSearchOrWap.
                    parseSearchOrWap(false);
                    break;
                }
                if (peekAhead(1, true) == 'w' && peekAhead(2, true) == 'a' && peekAhead(3, true) == 'p')
                {
                    advance(3); //wap
                    parseSearchOrWap(true);
                    break;
                }
                // After 'm', the letters "float" open an alternate block, then look ahead one
                // token to decide whether to keep it.
                if (peekAhead(1, true) == 'f' && peekAhead(2, true) == 'l' && peekAhead(3, true) == 'o'
                        && peekAhead(4, true) == 'a' && peekAhead(5, true) == 't')
                {
                    advance(5);
                    if ((attrState = readTagEnd()) < 0)
                    {
                        return;
                    }
                    pending = GridMenu.createAlternate();
                    attachPending();
                    while (peek(false) != -1 && attrState > 0)
                    {
                        switch (peek(true))
                        {
                            case '/':
                                pos++;
                                skipWhitespace();
                                pos++;
                                return;
                            case '>':
                                pos++;
                                attrState = 0;
                                break;
                            case 'c':
                                current.tagIsId = false;
                                current.tag = readAttrValue();
                                break;
                            case 'i':
                                current.tagIsId = true;
                                current.tag = readAttrValue();
                                break;
                            default:
                                skipAttribute();
                                break;
                        }
                    }
                    // savedPos lets the content be read again from the start once the look-ahead
                    // has decided.
                    int savedPos = pos;
                    nextToken(true);
                    if (tokenType != 1)
                    {
                        closeFloatBlock();
                        return;
                    }
                    // The block is kept only when its first tag is an image, either directly or as
                    // the first tag after an 'a' start tag; in every other case closeFloatBlock
                    // drops it with its content.
                    switch (peek(true))
                    {
                        case 'a':
                            skipUntil('<');
                            pos++;
                            break;
                        default:
                            break;
                    }
                    if (peek(true) != 'i')
                    {
                        closeFloatBlock();
                        return;
                    }
                    // Rewinding replays the look-ahead token; tokenType is still 1, so the loop
                    // starts normally. On the first end tag the method returns with the block
                    // still current, so what follows goes into it until current changes.
                    pos = savedPos;
                    while (tokenType != 5)
                    {
                        nextToken(true);
                        if (tokenType == 3)
                        {
                            pending = BlockListView.create(readText('<', false));
                            commitPending(false, null);
                        }
                        else if (tokenType == 1)
                        {
                            parseElement();
                        }
                        else if (tokenType == 2)
                        {
                            return;
                        }
                    }
                    return;
                }
                // After 'm', "span" gives a plain text block and a bare "p" a styled label, both
                // through parseTextBlock.
                if (peekAhead(1, true) == 's' && peekAhead(2, true) == 'p' && peekAhead(3, true) == 'a' && peekAhead(4, true) == 'n')
                {
                    advance(4); //span
                    parseTextBlock(true);
                    break;
                }
                if (peekAhead(1, true) == 'p')
                {
                    advance(1); //p
                    parseTextBlock(false);
                }
                break;
            }
            case 'o':
            {
                // After 'o', the letters "nevent" describe an event whose 't' value and child tags
                // pick the label of one link item.
                if (peekAhead(1, true) == 'n' && peekAhead(2, true) == 'e' && peekAhead(3, true) == 'v' && peekAhead(4, true) == 'e'
                        && peekAhead(5, true) == 'n' && peekAhead(6, true) == 't')
                {
                    advance(6);
                    String title = null;
                    if ((attrState = readTagEnd()) < 0)
                    {
                        return;
                    }
                    while (peek(false) != -1 && attrState > 0)
                    {
                        switch (peek(true))
                        {
                            case '/':
                                pos++;
                                skipWhitespace();
                                pos++;
                                return;
                            case '>':
                                pos++;
                                attrState = 0;
                                break;
                            case 't':
                                title = readAttrValue();
                                break;
                            default:
                                skipAttribute();
                                break;
                        }
                    }
                    // An event without a 't' value, or whose value has 'b' as its eighth char, is
                    // not built; the position is only moved through the next '>'.
                    if (title == null || (title.length() > 7 && title.charAt(7) == 'b'))
                    {
                        skipUntil('>');
                        pos++;
                        return;
                    }
                    // An empty link item is prepared so that child go, prev and refresh handlers
                    // can fill it through pending.
                    pending = LinkItem.newEmpty();
                    while (tokenType != 5)
                    {
                        nextToken(true);
                        if (tokenType == 3)
                        {
                            skipUntil('<');
                        }
                        else if (tokenType == 1)
                        {
                            // The child tag picks the label: a go keeps the item only when the
                            // event value's third char is 'p', with the fixed select label; prev
                            // and refresh give their own fixed labels. Text inside the event is
                            // dropped.
                            switch (peek(true))
                            {
                                case 'g':
                                    if (title.charAt(2) == 'p')
                                    {
                                        title = "Выбрать";
                                    }
                                    else
                                    {
                                        title = null;
                                    }
                                    pending = title == null ? null : pending;
                                    break;
                                case 'p':
                                    title = "Назад";
                                    break;
                                case 'r':
                                    title = "Обновление";
                                    break;
                                default:
                                    break;
                            }
                            parseElement();
                        }
                        else if (tokenType == 2)
                        {
                            break;
                        }
                    }
                    // Without a label the prepared item is discarded rather than committed.
                    if (title == null)
                    {
                        pending = null;
                        return;
                    }
                    ((LinkItem) pending).setTarget(null, title);
                    commitPending(false, null);
                    return;
                }
                break;
            }
            case 'p':
            {
                pos++;
                // A bare "p" followed by whitespace or '>' is parsed as a div block.
                if (isWhitespace(peek(true)) || peek(true) == '>')
                {
                    parseDiv();
                    return;
                }
                // "prev" sets the enclosing link item's url to "prev", if there is one.
                if (peek(true) == 'r' && peekAhead(1, true) == 'e' && peekAhead(2, true) == 'v')
                {
                    advance(3); //rev
                    parsePrevOrRefresh((LinkItem) pending, true);
                    return;
                }
                // postfield adds a name and value to the enclosing link item or, without one, to
                // the pending redirect url.
                if (peek(true) == 'o' && peekAhead(1, true) == 's' && peekAhead(2, true) == 't'
                        && peekAhead(3, true) == 'f' && peekAhead(4, true) == 'i' && peekAhead(5, true) == 'e'
                        && peekAhead(6, true) == 'l' && peekAhead(7, true) == 'd')
                {
                    advance(8); //postfield
                    LinkItem linkItem = (LinkItem) pending;
                    if ((attrState = readTagEnd()) <= 0)
                    {
                        return;
                    }
                    String paramName = null;
                    String paramValue = null;
                    // none (-2) marks a start tag ended by '>' rather than "/>", so content up to
                    // the next '<' is skipped afterwards.
                    final int none = -2;
                    while (attrState > 0 && peek(false) != -1)
                    {
                        switch (peek(true))
                        {
                            case '/':
                                pos++;
                                skipWhitespace();
                                pos++;
                                attrState = 0;
                                break;
                            case '>':
                                pos++;
                                attrState = none;
                                break;
                            case 'n':
                                paramName = readAttrValue();
                                break;
                            case 'v':
                                paramValue = readAttrValue();
                                break;
                            default:
                                skipAttribute();
                        }
                    }
                    if (attrState == none)
                    {
                        pos++;
                        skipUntil('<');
                    }
                    // Without a link item the pair goes onto redirectUrl. For "next", name "a" and
                    // value "b", this gives "next?" then "next?&" and then "next?&a=" followed by
                    // the encoded "b"; a second field then adds "&" and its own pair.
                    if (linkItem == null)
                    {
                        if (redirectUrl == null || paramName == null)
                        {
                            return;
                        }
                        redirectUrl = redirectUrl.indexOf('?') > -1 ? redirectUrl : redirectUrl + '?';
                        redirectUrl = redirectUrl.charAt(redirectUrl.length() - 1) == '&' ? redirectUrl : redirectUrl + '&';
                        redirectUrl += paramName + '=' + UrlEncoder.encode(paramValue == null ? "" : paramValue);
                        return;
                    }
                    // With a link item the pair is handed to addParam as read, a null value
                    // included.
                    linkItem.addParam(paramName, paramValue);
                    return;
                }
                break;
            }
            case 'r':
                // "refresh" sets the enclosing link item's url to "refresh"; advance(7) steps over
                // the whole name.
                if (peekAhead(1, true) == 'e' && peekAhead(2, true) == 'f'
                        && peekAhead(3, true) == 'r' && peekAhead(4, true) == 'e'
                        && peekAhead(5, true) == 's' && peekAhead(6, true) == 'h')
                {
                    advance(7); //refresh
                    parsePrevOrRefresh((LinkItem) pending, false);
                    return;
                }
                break;
            case 's':
                pos++;
                // pos is now after the 's'. "select" builds an option list; "script" and "style"
                // drop their content.
                if (peek(true) == 'e' && peekAhead(1, true) == 'l' && peekAhead(2, true) == 'e'
                        && peekAhead(3, true) == 'c' && peekAhead(4, true) == 't')
                {
                    advance(4);
                    parseSelect();
                    return;
                }
                // skipToEndTag stops at an end tag whose name has 'i' at index 3, as in
                // "</script>"; style likewise uses 'l' at index 3.
                if (peek(true) == 'c' && peekAhead(1, true) == 'r' && peekAhead(2, true) == 'i'
                        && peekAhead(3, true) == 'p' && peekAhead(4, true) == 't')
                {
                    advance(4);
                    skipToEndTag('i', 4);
                    break;
                }
                if (peek(true) == 't' && peekAhead(1, true) == 'y' && peekAhead(2, true) == 'l' && peekAhead(3, true) == 'e')
                {
                    advance(3);
                    skipToEndTag('l', 4);
                    break;
                }
                // The letters "span" here give a plain text block and return without the shared
                // tail.
                if (peek(true) == 'p' && peekAhead(1, true) == 'a' && peekAhead(2, true) == 'n')
                {
                    advance(2); //pan
                    parseTextBlock(true);
                    return;
                }
                break;
            case 't':
                pos++;
                // pos is now after the 't'. "title" sets the page label.
                if (peek(true) == 'i' && peekAhead(1, true) == 't' && peekAhead(2, true) == 'l' && peekAhead(3, true) == 'e')
                {
                    advance(3);
                    parseTitle();
                    break;
                }
                // A table start tag only adds an empty text block; the table's content is then
                // parsed by the caller like any other content.
                if (peek(true) == 'a' && peekAhead(1, true) == 'b' && peekAhead(2, true) == 'l' && peekAhead(3, true) == 'e')
                {
                    advance(3);
                    parseLineBreak();
                    return;
                }
                // A timer sets the refresh delay from its 'v' attribute.
                if (peek(true) == 'i' && peekAhead(1, true) == 'm' && peekAhead(2, true) == 'e' && peekAhead(3, true) == 'r')
                {
                    advance(3);
                    parseTimer();
                    return;
                }
                // A textarea builds a multi-line input; the shared tail consumes its end tag.
                if (peek(true) == 'e' && peekAhead(1, true) == 'x' && peekAhead(2, true) == 't' && peekAhead(3, true) == 'a'
                        && peekAhead(4, true) == 'r' && peekAhead(5, true) == 'e' && peekAhead(6, true) == 'a')
                {
                    advance(6);
                    parseTextArea();
                    break;
                }
                // A template drops its content through the first end tag whose name has 'e' at
                // index 7.
                if (peek(true) == 'e' && peekAhead(1, true) == 'm' && peekAhead(2, true) == 'p' && peekAhead(3, true) == 'l'
                        && peekAhead(4, true) == 'a' && peekAhead(5, true) == 't' && peekAhead(6, true) == 'e')
                {
                    advance(6);
                    skipToEndTag('e', 8);
                }
                break;
            default:
                break;
        }
        // Shared tail for every branch that breaks: skips the rest of the current tag through its
        // '>'.
        skipUntil('>');
        pos++;
    }

    /**
     * Moves pos to the '/' of the next end tag whose lowercased name has endTag at index len - 1;
     * "</script>" with len 4 matches 'i'. Every tag and all text before it are skipped, and at end
     * of input pos stops at length.
     */
    private void skipToEndTag(int endTag, int len)
    {
        do
        {
            skipUntil('<');
            if (peek(false) == -1)
            {
                break;
            }
            skipWhitespace();
            pos++;
        }
        while (peek(false) != '/' || peekAhead(len, true) != endTag);
    }

    /**
     * The first text after the title tag becomes root's label, and the caller's tail then consumes
     * its end tag. A start tag met first is rewound to its '<' and no label is set; end tags do
     * not stop the search.
     */
    private void parseTitle()
    {
        if (readTagEnd() < 0)
        {
            return;
        }
        while (tokenType != 5)
        {
            nextToken(true);
            if (tokenType == 3)
            {
                root.label = readText('<', false);
                return;
            }
            else if (tokenType == 1)
            {
                skipToTag('<');
                return;
            }
        }
    }

    /**
     * Opens a default block for div and bare p tags, reads 'i' and 'c' into its tag, then parses
     * content until the first end tag of any name. current is left on the block afterwards, so
     * items after that end tag still go into it until some later step moves current.
     */
    private void parseDiv()
    {
        int attrState;
        if ((attrState = readTagEnd()) < 0)
        {
            return;
        }
        pending = GridMenu.createDefault();
        attachPending();
        while (peek(false) != -1 && attrState > 0)
        {
            switch (peek(true))
            {
                case '/':
                    pos++;
                    skipWhitespace();
                    pos++;
                    return;
                case '>':
                    pos++;
                    attrState = 0;
                    break;
                case 'i':
                    current.tagIsId = true;
                    current.tag = readAttrValue();
                    break;
                case 'c':
                    current.tagIsId = false;
                    current.tag = readAttrValue();
                    break;
                default:
                    skipAttribute();
                    break;
            }
        }
        while (tokenType != 5)
        {
            nextToken(true);
            if (tokenType == 3)
            {
                pending = BlockListView.create(readText('<', false));
                commitPending(false, null);
            }
            else if (tokenType == 1)
            {
                parseElement();
            }
            else if (tokenType == 2)
            {
                break;
            }
        }
    }

    /**
     * Reads attributes, then the following text, which becomes a web link item when isWap is
     * set and a search item otherwise. The end tag after the text is left for the caller.
     */
    private void parseSearchOrWap(boolean isWap)
    {
        int attrState;
        boolean selectable = false;
        String modifier = null;
        if ((attrState = readTagEnd()) < 0)
        {
            return;
        }
        while (peek(false) != -1 && attrState > 0)
        {
            switch (peek(true))
            {
                case '/':
                    pos++;
                    skipWhitespace();
                    pos++;
                    return;
                case '>':
                    pos++;
                    attrState = 0;
                    break;
                case 'i':
                    selectable = true;
                    modifier = readAttrValue();
                    break;
                case 'c':
                    selectable = false;
                    modifier = readAttrValue();
                    break;
                default:
                    skipAttribute();
                    break;
            }
        }
        // readText gives null when the next char is '<', and that null is passed to the create
        // method unchanged.
        pending = isWap ? InputItem.createWebLink(readText('<', false)) :
                InputItem.createSearch(readText('<', false));
        commitPending(selectable, modifier);
    }

    /**
     * Shared by anchor and do tags. A title comes from an 'l' attribute or one beginning "ti", and
     * text in the content replaces it. Child go, prev and refresh tags fill the link item through
     * pending. At the end the item is committed with the title or, for a do without one, with the
     * fixed label of the last child kind seen.
     */
    private void parseAnchorOrDo(boolean isDo)
    {
        int attrState;
        String title = null;
        attrState = readTagEnd();
        if (attrState < 0)
        {
            return;
        }
        while (peek(false) != -1 && attrState > 0)
        {
            switch (peek(true))
            {
                case '/':
                    pos++;
                    skipWhitespace();
                    pos++;
                    return;
                case '>':
                    pos++;
                    attrState = 0;
                    break;
                case 'l':
                    title = readAttrValue();
                    break;
                case 't':
                    if (peekAhead(1, true) == 'i')
                    {
                        advance(5); //title
                        title = readAttrValue();
                        break;
                    }
                    skipAttribute();
                    break;
                default:
                    skipAttribute();
                    break;
            }
        }
        // 1 go, 2 prev, 3 refresh
        int eventKind = 0;
        // The link item is also held in a local, since commitPending and child handlers can clear
        // pending.
        pending = LinkItem.newEmpty();
        LinkItem linkItem = (LinkItem) pending;
        while (tokenType != 5)
        {
            nextToken(true);
            if (tokenType == 3)
            {
                title = readText('<', false);
            }
            else if (tokenType == 1)
            {
                switch (peek(true))
                {
                    case 'g':
                        eventKind = 1;
                        // Restores the link item when an earlier commit in this loop cleared
                        // pending, so the handler called below finds it.
                        if (pending == null)
                        {
                            pending = linkItem;
                        }
                        break;
                    case 'p':
                        eventKind = 2;
                        if (pending == null)
                        {
                            pending = linkItem;
                        }
                        break;
                    case 'r':
                        eventKind = 3;
                        if (pending == null)
                        {
                            pending = linkItem;
                        }
                        break;
                    default:
                        // Any other start tag first commits a copy of the link labelled with the
                        // title so far; pending stays null afterwards until a go, prev or refresh
                        // restores it.
                        if (linkItem != null && title != null)
                        {
                            pending = linkItem.copy(title);
                            commitPending(false, null);
                        }
                        break;
                }
                parseElement();
            }
            else if (tokenType == 2)
            {
                break;
            }
        }
        // A do without any title gets a fixed label by the last child kind: go, prev or refresh.
        // An anchor without a title is dropped.
        if (isDo && title == null)
        {
            switch (eventKind)
            {
                case 1:
                    title = "Выбрать";
                    break;
                case 2:
                    title = "Назад";
                    break;
                case 3:
                    title = "Обновление";
                    break;
                default:
                    break;
            }
        }
        // Nothing is committed without both a title and an item; pending is cleared so that no
        // leftover link item is picked up by later tags.
        if (title != null && pending != null)
        {
            ((LinkItem) pending).setTarget(null, title);
            commitPending(false, null);
            return;
        }
        pending = null;
    }

    /**
     * Builds a plain image when href is null and a linked one otherwise. selectable and modifier
     * come from the enclosing link and can be replaced by the image's own 'i' attribute, or by 'c'
     * only inside a link. An image tag with no attributes, self-closed or not, gives nothing.
     */
    private void parseImage(String href, boolean selectable, String modifier)
    {
        int attrState;
        if ((attrState = readTagEnd()) <= 0)
        {
            return;
        }
        String source = null;
        String alt = null;
        String title = null;
        int width = 0;
        int height = 0;
        while (peek(false) != -1 && attrState > 0)
        {
            switch (peek(true))
            {
                case '/':
                    pos++;
                    skipWhitespace();
                    pos++;
                    attrState = 0;
                    break;
                case '>':
                    pos++;
                    attrState = 0;
                    break;
                case 'a':
                    alt = readAttrValue();
                    break;
                case 'c':
                    if (href == null)
                    {
                        skipAttribute();
                        break;
                    }
                    advance(5); //class
                    selectable = false;
                    modifier = readAttrValue();
                    break;
                case 'h':
                    // 'h' counts as height only when its second letter is 'e'; a value that does
                    // not parse leaves 0, which setSize receives as is, as it does for a missing
                    // size.
                    if (peekAhead(1, true) != 'e')
                    {
                        skipAttribute();
                        height = 0;
                        break;
                    }
                    advance(6); //height
                    try
                    {
                        height = Integer.parseInt(readAttrValue());
                    }
                    catch (Exception e)
                    {
                        height = 0;
                    }
                    break;
                case 'i':
                    advance(2); //id
                    selectable = true;
                    modifier = readAttrValue();
                    break;
                case 's':
                    source = UrlEncoder.resolve(readAttrValue(), baseHost, basePath);
                    break;
                case 't':
                    title = readAttrValue();
                    break;
                case 'w':
                    try
                    {
                        width = Integer.parseInt(readAttrValue());
                    }
                    catch (Exception e)
                    {
                        width = 0;
                    }
                    break;
                default:
                    skipAttribute();
                    break;
            }
        }
        pending = href == null ? CachedImageItem.create(alt, source) : LinkItem2.create(href, alt, source, title);
        pending.setSize(width, height);
        commitPending(selectable, modifier);
    }

    /**
     * Reads 'c' or 'i' into the key, then turns the text up to the next '<' into a plain text
     * block for spans or a styled label otherwise. An element without text adds nothing.
     */
    private void parseTextBlock(boolean isSpan)
    {
        int attrState;
        if ((attrState = readTagEnd()) < 0)
        {
            return;
        }
        boolean selectable = false;
        String modifier = null;
        while (peek(false) != -1 && attrState > 0)
        {
            switch (peek(true))
            {
                case '/':
                    pos++;
                    skipWhitespace();
                    pos++;
                    return;
                case '>':
                    pos++;
                    attrState = 0;
                    break;
                case 'c':
                    advance(5); //class
                    selectable = false;
                    modifier = readAttrValue();
                    break;
                case 'i':
                    advance(2); //id
                    selectable = true;
                    modifier = readAttrValue();
                    break;
                default:
                    skipAttribute();
                    break;
            }
        }
        String text;
        if ((text = readText('<', false)) == null)
        {
            return;
        }
        pending = isSpan ? BlockListView.create(text) : StyledLabel.create(text);
        commitPending(selectable, modifier);
    }

    /**
     * Drops the float block by moving current back to its parent without adding the block, then
     * skips everything up to a "/float" sequence and past the next '>'.
     */
    private void closeFloatBlock()
    {
        current = (Container) current.view;
        while (peek(false) != -1
                && (peek(false) != '/' || peekAhead(1, true) != 'f' || peekAhead(2, true) != 'l' || peekAhead(3, true) != 'o'
                || peekAhead(4, true) != 'a' || peekAhead(5, true) != 't'))
        {
            pos++;
        }
        skipUntil('>');
        pos++;
    }

    /**
     * Builds a multi-line input whose initial content is the text up to the next '<'; a
     * self-closed tag (attrState -1) gets null content. Rows and maximum length go to setLimits,
     * and the caller's tail consumes the end tag.
     */
    private void parseTextArea()
    {
        int attrState;
        if ((attrState = readTagEnd()) < 0)
        {
            return;
        }
        String name = null;
        int rows = 0;
        boolean disabled = false;
        int maxLength = 0;
        while (peek(false) != -1 && attrState > 0)
        {
            switch (peek(true))
            {
                case '/':
                    pos++;
                    skipWhitespace();
                    pos++;
                    attrState = -1;
                    continue;
                case '>':
                    pos++;
                    attrState = 0;
                    continue;
                case 'd':
                    skipAttribute();
                    disabled = true;
                    break;
                // 'm' breaks out of the switch to reach the maxLength parse after it, where a
                // value that does not parse gives 0.
                case 'm':
                    break;
                case 'n':
                    name = readAttrValue();
                    continue;
                case 'r':
                    try
                    {
                        rows = Integer.parseInt(readAttrValue());
                    }
                    catch (Exception e)
                    {
                        rows = 0;
                    }
                    continue;
                default:
                    skipAttribute();
                    continue;
            }
            try
            {
                maxLength = Integer.parseInt(readAttrValue());
            }
            catch (Exception e)
            {
                maxLength = 0;
            }
        }
        pending = InputItem.create(name, attrState != -1 ? readText('<', false) : null);
        ((InputItem) pending).setLimits(maxLength, rows);
        if (disabled)
        {
            pending.selected = -1;
        }
        commitPending(false, null);
    }

    /**
     * Builds one option item from the options inside; a disabled select is marked with selected
     * -1. A self-closed select adds nothing.
     */
    private void parseSelect()
    {
        int attrState;
        if ((attrState = readTagEnd()) < 0)
        {
            return;
        }
        boolean selectable = false;
        String key = null;
        String name = null;
        int rows = 0;
        boolean enabled = true;
        while (peek(false) != -1 && attrState > 0)
        {
            switch (peek(true))
            {
                case '/':
                    pos++;
                    skipWhitespace();
                    pos++;
                    return;
                case '>':
                    pos++;
                    attrState = 0;
                    break;
                case 'c':
                    selectable = false;
                    key = readAttrValue();
                    break;
                case 'd':
                    if (peekAhead(1, true) == 'i' && peekAhead(2, true) == 's' && peekAhead(7, true) == 'd')
                    {
                        enabled = false;
                    }
                    skipAttribute();
                    break;
                case 'i':
                    selectable = true;
                    key = readAttrValue();
                    break;
                case 'n':
                    name = readAttrValue();
                    break;
                case 's':
                    try
                    {
                        rows = Integer.parseInt(readAttrValue());
                    }
                    catch (Exception e)
                    {
                        rows = 0;
                    }
                    break;
                default:
                    skipAttribute();
                    break;
            }
        }
        // Options come from every start tag inside the select; text between them is skipped, and
        // the first end tag this loop meets ends the list.
        String[] selected = null;
        StringBuffer options = new StringBuffer();
        while (tokenType != 5)
        {
            nextToken(true);
            if (tokenType == 1)
            {
                String[] option;
                if ((option = parseOption(options)) != null)
                {
                    selected = option;
                }
            }
            else if (tokenType == 3)
            {
                skipUntil('<');
            }
            else if (tokenType == 2)
            {
                break;
            }
        }
        String list;
        // For list "a*Alpha*#b*Beta*#" with nothing selected, value is "a", the text before the
        // first '*', and label "Alpha", from index 2 up to the first "*#" at index 7. A selected
        // option, the last one marked, takes precedence.
        if ((list = options.toString()) != null && !"".equals(list) && list.indexOf("*") >= 0)
        {
            String value;
            String label;
            if (selected != null)
            {
                value = selected[0];
                label = selected[1];
            }
            else
            {
                int star = list.indexOf("*");
                value = list.substring(0, star);
                label = list.substring(star + 1, list.indexOf("*#"));
            }
            pending = OptionItem2.create(label, list, value, name);
            if (pending == null)
            {
                return;
            }
            ((OptionItem2) pending).setColumns(rows);
            if (!enabled)
            {
                pending.selected = -1;
            }
            commitPending(selectable, key);
        }
    }

    /**
     * Appends the option as value*text*# and returns value and text when it is selected.
     */
    private String[] parseOption(StringBuffer options)
    {
        int attrState;
        if ((attrState = readTagEnd()) < 0)
        {
            return null;
        }
        String value = null;
        boolean selected = false;
        while (peek(false) != -1 && attrState > 0)
        {
            switch (peek(true))
            {
                case '/':
                    pos++;
                    skipWhitespace();
                    pos++;
                    return null;
                case '>':
                    pos++;
                    attrState = 0;
                    break;
                case 's':
                    skipAttribute();
                    selected = true;
                    break;
                case 'v':
                    value = readAttrValue();
                    break;
                default:
                    skipAttribute();
                    break;
            }
        }
        // Text inside the option is its label. A start tag is rewound so the select loop treats it
        // as the next option, and an end tag closes this one. Without text the option is dropped,
        // even when marked selected.
        String text = null;
        while (tokenType != 5)
        {
            nextToken(true);
            if (tokenType == 3)
            {
                text = readText('<', false);
            }
            else if (tokenType == 1)
            {
                skipToTag('<');
                break;
            }
            else if (tokenType == 2)
            {
                break;
            }
        }
        if (text == null)
        {
            return null;
        }
        // The value defaults to the text, so an option "Red" without a value attribute appends
        // "Red*Red*#".
        if (value == null)
        {
            value = text;
        }
        options.append(value);
        options.append("*");
        options.append(text);
        options.append("*#");
        if (!selected)
        {
            return null;
        }
        return new String[]{value, text};
    }

    /**
     * Makes pending, a new block, the current container after closing the open one. Blocks nest
     * only under root or a container of kind 11: a non-root current with children is trimmed and
     * added to its parent; a parent of kind 11 is then added to root and current reset to root;
     * any other non-root current is replaced by root. Nothing happens when pending is null or
     * current has kind 12, and pending then keeps its value.
     */
    private void attachPending()
    {
        if (pending != null && current.kind != 12)
        {
            Container parent = null;
            if (current != root && current.kind != 11 && current.children != null)
            {
                current.trimChildren();
                (parent = (Container) current.view).addChild(current);
                current = parent;
            }
            if (parent != null && parent.kind == 11)
            {
                parent.trimChildren();
                current = root;
                current.addChild(parent);
            }
            if (current != root && current.kind != 11)
            {
                current = null;
                current = root;
            }
            // The block records its parent through view, which process and the block parsers
            // follow to close it later.
            pending.view = current;
            current = (Container) pending;
            pending = null;
        }
    }

    /**
     * Adds pending to current with its key and id flag, then clears pending; a null pending does
     * nothing. When current is root a default block is attached first, so commitPending never puts
     * an item directly into root, and later items join that same block.
     */
    private void commitPending(boolean selectable, String modifier)
    {
        if (pending == null)
        {
            return;
        }
        if (current == root)
        {
            // content directly on the page is wrapped in a block first
            BasePanel widget = (BasePanel) pending;
            pending = GridMenu.createDefault();
            pending.view = root;
            attachPending();
            pending = widget;
        }

        pending.view = current;
        ((BasePanel) pending).keyIsId = selectable;
        ((BasePanel) pending).key = modifier;
        current.addChild(pending);
        pending = null;
    }

    /**
     * Skips whitespace and sets tokenType: 1 with pos on the tag name, 2 after consuming a whole
     * end tag, 3 with pos on the first char of text, or 5 at end of input. Comments, "<!["
     * sections, "<?" instructions and other "<!" declarations set 4 and are consumed, and the loop
     * then reads on, so callers never see 4.
     */
    private void nextToken(boolean isWebDoc)
    {
        int nextChar;
        do
        {
            skipWhitespace();
            nextChar = peek(false);
            switch (nextChar)
            {
                case -1:
                    tokenType = 5;
                    break;
                case '<':
                    pos++;
                    skipWhitespace();
                    switch (peek(false))
                    {
                        case -1:
                            tokenType = 5;
                            return;
                        // End tags are consumed whole and their names are not checked, so callers
                        // only learn that some element ended.
                        case '/':
                            pos++;
                            skipWhitespace();
                            skipUntil('>');
                            pos++;
                            tokenType = 2;
                            return;
                        case '!':
                            pos++;
                            switch (peek(false))
                            {
                                default:
                                    skipUntil('>');
                                    pos++;
                                    tokenType = 4;
                                    return;
                                case '[':
                                    //<![
                                    while (peek(false) != -1)
                                    {
                                        // The section ends at two or more ']' followed by '>', so
                                        // "]]>" closes it; a lone ']' or "]]" followed by another
                                        // char does not.
                                        if (peek(false) == ']')
                                        {
                                            int count;
                                            for (count = 0; peek(false) == ']'; count++)
                                            {
                                                pos++;
                                            }
                                            if (count >= 2 && peek(false) == '>')
                                            {
                                                pos++;
                                                break;
                                            }
                                        }
                                        pos++;
                                    }
                                    tokenType = 4;
                                    return;
                                case '-':
                                    //<!-
                                    pos++;
                                    pos++; //eat -- after <!
                                    // The comment ends at the first run of two or more '-'
                                    // followed by '>': in "<!-- a - b -->" the single '-' is
                                    // passed over, and "--->" also closes it.
                                    while (peek(false) != -1)
                                    {
                                        skipUntil('-');
                                        int count;
                                        for (count = 0; peek(true) == '-'; count++)
                                        {
                                            pos++;
                                        }
                                        if (count >= 2 && peek(true) == '>')
                                        {
                                            pos++;
                                            break;
                                        }
                                    }
                                    tokenType = 4;
                                    return;
                            }
                        case '?':
                            //xml
                            pos++;
                            // Processing instructions such as "<?xml ... ?>" are skipped to the
                            // first '?' and then to the next '>'.
                            skipUntil('?');
                            skipUntil('>');
                            pos++;
                            tokenType = 4;
                            return;
                        default:
                            // continue jumps to the loop test, which ends the loop because
                            // tokenType is no longer 4.
                            tokenType = 1;
                            continue;
                    }
                default:
                    // Anything else is text, and pos stays on its first char for readText.
                    tokenType = 3;
                    break;
            }
        }
        while (tokenType == 4);
    }

    /**
     * Used for br and table start tags: skips the rest of the tag and adds an empty text block.
     */
    private void parseLineBreak()
    {
        skipUntil('>');
        pos++;
        pending = BlockListView.createEmpty();
        commitPending(false, null);
    }

    /**
     * Called with pos after the tag name. A self-closed tag is stepped over; otherwise all content
     * through the first end tag is skipped. The enclosing link item, when there is one, gets
     * "prev" or "refresh" as its url.
     */
    private void parsePrevOrRefresh(LinkItem linkItem, boolean isPrev)
    {
        int attrState;
        skipTagName();
        skipWhitespace();
        // Only a '/' right after the name and whitespace counts as self-closing; advance(2) steps
        // over "/>".
        attrState = peek(false) == '/' ? 0 : 1;
        if (attrState == 0)
        {
            advance(2);
        }
        while (attrState != 0 && peek(false) != -1)
        {
            nextToken(true);
            if (tokenType == 2)
            {
                break;
            }
            // Each token before the end tag is skipped up to the next '<', whether it is text or a
            // tag.
            skipUntil('<');
        }
        if (linkItem == null)
        {
            return;
        }
        String action = isPrev ? "prev" : "refresh";
        linkItem.setUrl(action, true);
    }

    /**
     * Reads only the 'v' attribute, in tenths of a second: a value of 30 gives refreshMillis 3000.
     * A value that does not parse resets refreshMillis to -1.
     */
    private void parseTimer()
    {
        int attrState;
        if ((attrState = readTagEnd()) < 0)
        {
            return;
        }
        while (peek(false) != -1 && attrState > 0)
        {
            switch (peek(true))
            {
                case '/':
                    pos++;
                    skipWhitespace();
                    pos++;
                    attrState = 0;
                    break;
                case '>':
                    pos++;
                    attrState = 0;
                    break;
                case 'v':
                    try
                    {
                        refreshMillis = Integer.parseInt(readAttrValue()) * 100;
                    }
                    catch (Exception e)
                    {
                        refreshMillis = -1;
                    }
                    break;
                default:
                    skipAttribute();
                    break;
            }
        }
    }

    /**
     * Skips the tag name and following whitespace, then reports what comes next: -1 at end of
     * input or for "/>", which is consumed; 0 after consuming '>'; 1 when attributes follow.
     * Attribute loops run while this stays positive.
     */
    private int readTagEnd()
    {
        int next;
        skipTagName();
        skipWhitespace();
        if ((next = peek(false)) == -1)
        {
            return -1;
        }
        if (next == '/')
        {
            pos++;
            skipWhitespace();
            // Steps over the char after '/' and any whitespace without checking it, expecting '>'.
            pos++;
            return -1;
        }
        if (next == '>')
        {
            pos++;
            return 0;
        }
        return 1;
    }

    /**
     * Moves back to the nearest '<'.
     */
    private void skipToTag(int tag)
    {
        // Each caller runs this right after nextToken reported a start tag, so the '<' lies just
        // behind pos, separated at most by whitespace and the chars nextToken already read.
        do
        {
            if (peek(false) == '<')
            {
                break;
            }
            pos--;
        }
        while (peek(false) >= 0);
    }

    /**
     * Reads the value of the attribute at pos. It searches forward to the next '=', so the name
     * itself is not checked. Quoted values are taken whole, spaces included; unquoted ones end at
     * whitespace, '<', '>' or "/>". Returns null for an empty value or when no end is found, and
     * leaves pos after the value and any whitespace.
     */
    private String readAttrValue()
    {
        int endChar;
        String value = null;
        skipUntil('=');
        pos++;
        skipWhitespace();
        if (peek(false) == '"')
        {
            pos++;
            value = readText('"', true);
        }
        else if (peek(false) == '\'')
        {
            pos++;
            value = readText('\'', true);
        }
        else
        {
            endChar = -1;
            for (int i = 0; (pos + i) < length; i++)
            {
                if (peekAhead(i, false) == '>')
                {
                    endChar = '>';
                    break;
                }
                else if (peekAhead(i, false) == '/' && peekAhead(i + 1, false) == '>')
                {
                    endChar = '>';
                    break;
                }
                else if (peekAhead(i, false) == '<')
                {
                    endChar = '<';
                    break;
                }
                else if (isWhitespace(peekAhead(i, false)))
                {
                    endChar = peekAhead(i, false);
                    break;
                }
            }
            // For width=40/> the scan stops at "/>", readText reads "40/" up to '>', and the
            // trailing '/' is cut, giving "40" with pos left on '>'.
            if (endChar != -1)
            {
                value = readText(endChar, true);
            }
            int lastIndex;
            if (value != null && (lastIndex = value.length() - 1) >= 0)
            {
                int lastChar = value.charAt(lastIndex);
                if (lastChar == '/')
                {
                    value = value.substring(0, lastIndex);
                }
            }
        }
        // Steps over the closing quote or the whitespace char that ended the value, but never over
        // '<' or '>', which the attribute loops still need to see.
        if (peek(false) != '<' && peek(false) != '>')
        {
            pos++;
        }
        skipWhitespace();
        return value;
    }

    private void skipWhitespace()
    {
        while (isWhitespace(peek(false)))
        {
            pos++;
        }
    }

    /**
     * Control chars, space and DEL count as whitespace; -1, the end-of-input marker, does not, so
     * whitespace loops stop at the end.
     */
    private static boolean isWhitespace(int ch)
    {
        return ch >= 0 && ch <= 32 || ch == 127;
    }

    /**
     * Leaves pos on the delimiter, not past it, or at length when it never occurs; callers add
     * pos++ to step over it.
     */
    private void skipUntil(int delimiter)
    {
        int next;
        for (next = peek(false); next != delimiter && next != -1; next = peek(false))
        {
            pos++;
        }
    }

    /**
     * Reads up to, not including, endTag and leaves pos on it or at the end of input. Leading
     * whitespace is skipped, trailing whitespace trimmed and entities decoded. Returns null when
     * endTag comes right after the leading whitespace. isTag keeps every char for attribute
     * values.
     */
    private String readText(int endTag, boolean isTag)
    {
        skipWhitespace();
        int count = 0;
        // count is only the distance to endTag, used to spot empty text and to size the buffer.
        for (int i = pos; i < length; i++)
        {
            if (chars[i] == endTag)
            {
                break;
            }
            count++;
        }
        if (count == 0)
        {
            return null;
        }
        StringBuffer buf = new StringBuffer(count > 0 ? count : 32);

        int lastEntityEnd = -1;
        int ch, lastChar;
        for (ch = peek(false); ch != endTag && ch >= 0; ch = peek(false))
        {
            if (ch == '&')
            {
                pos++;
                // 0 named, -1 decimal, 1 hexadecimal entity
                lastEntityEnd = 0;
                // "&#" selects a decimal number and "&#x" or "&#X" a hex one, because the 'x' is
                // checked lowercased.
                if (peek(false) == '#')
                {
                    pos++;
                    lastEntityEnd = -1;
                    if (peek(true) == 'x')
                    {
                        pos++;
                        lastEntityEnd = 1;
                    }
                }
                decodeEntity(lastEntityEnd, endTag, buf);
                // From here lastEntityEnd holds the index of the last char an entity produced, so
                // the trailing trim below never removes a space that came from an entity:
                // "a&nbsp;" keeps its final space, while "a " loses it.
                lastEntityEnd = buf.length() - 1;
            }
            else if (isTag || (ch > 32 && ch != 127))
            {
                // Inside attribute values every char is kept. In element text each run of chars of
                // 32 or below, and 127, becomes one space.
                buf.append((char) ch);
                pos++;
            }
            else
            {
                // For element text "  a \n b  " the result is "a b": leading spaces are skipped,
                // the run " \n " adds one space, and the final space is trimmed below.
                if (buf.length() > 0 && buf.charAt(buf.length() - 1) != ' ')
                {
                    buf.append(' ');
                }
                pos++;
            }
        }
        int bufLen;
        // Trims only past lastEntityEnd, so chars produced by an entity are never removed.
        for (bufLen = buf.length() - 1; bufLen > lastEntityEnd
                && ((lastChar = (buf.charAt(bufLen)) & 0xffff) <= 32 || lastChar == 127); bufLen--)
        {
            buf.deleteCharAt(bufLen);
        }
        return buf.toString();
    }

    /**
     * Called with pos just past '&', "&#" or "&#x". The name runs to ';', '=', the delimiter or
     * end of input. Numeric entities are parsed as decimal or hex: "&#65;" and "&#x41;" both give
     * 'A'. A number that does not parse is put back as written, with its ';'.
     */
    private void decodeEntity(int entityKind, int delimiter, StringBuffer buf)
    {
        int nameLength = 0;
        // The name ends at ';', '=', the delimiter or end of input; spaces do not end it. In
        // "a&amp;b", the name "amp" ends at ';', which is consumed below.
        while (peek(false) >= 0 && peek(false) != delimiter && peek(false) != '=' && peek(false) != ';')
        {
            nameLength++;
            pos++;
        }
        String head = null;
        switch (entityKind)
        {
            case 0:
                //named "&"
                head = "&";
                break;
            case -1:
                head = "&#";
                break;
            case 1:
                head = "&#x";
                break;
        }
        // An empty name, as in "&;", puts back only the prefix; the ';' is then read by readText
        // as plain text.
        if (nameLength < 1)
        {
            buf.append(head);
            return;
        }
        String entity = new String(chars, pos - nameLength, nameLength);
        // A name not ended by ';' is put back as read: "&x=1" keeps "&x", and "=1" follows as
        // text.
        if (peek(false) != ';')
        {
            buf.append(head);
            buf.append(entity);
            return;
        }
        pos++;
        // Named entities are matched by prefix only, in this order, so "&amp;" and "&amx;" both
        // give '&', and any name starting with 'n' or 'e' gives a space. An unknown name is put
        // back without its ';': "&zz;" gives "&zz".
        if (entityKind == 0)
        {
            if (entity.startsWith("am"))
            {
                buf.append('&');
                return;
            }
            else if (entity.startsWith("ap"))
            {
                buf.append('\'');
                return;
            }
            else if (entity.startsWith("n") || entity.startsWith("e"))
            {
                buf.append(' ');
                return;
            }
            else if (entity.startsWith("q"))
            {
                buf.append('"');
                return;
            }
            else if (entity.startsWith("g") || entity.startsWith("rs"))
            {
                buf.append('>');
                return;
            }
            else if (entity.startsWith("la"))
            {
                buf.append("<<");
                return;
            }
            else if (entity.startsWith("lt") || entity.startsWith("ls"))
            {
                buf.append('<');
                return;
            }
            else if (entity.startsWith("ra"))
            {
                buf.append(">>");
                return;
            }
            else if (entity.startsWith("ld"))
            {
                buf.append('\u201c');
                return;
            }
            else if (entity.startsWith("rd"))
            {
                buf.append('\u201d');
                return;
            }
            else if (entity.startsWith("re"))
            {
                // U+FF32 is the fullwidth capital R; names starting 'c' below give U+FF23, the
                // fullwidth capital C.
                buf.append('\uff32');
                return;
            }
            else if (entity.startsWith("md"))
            {
                buf.append('\u2014');
                return;
            }
            else if (entity.startsWith("c"))
            {
                buf.append('\uff23');
                return;
            }
            else if (entity.startsWith("t"))
            {
                buf.append("TM");
                return;
            }
            buf.append(head);
            buf.append(entity);
            return;
        }
        else
        {
            try
            {
                // The parsed int is cast to char, so only its low 16 bits are kept.
                buf.append((char) (entityKind > 0 ? Integer.parseInt(entity, 16) :
                        Integer.parseInt(entity)));
                return;
            }
            catch (Exception e)
            {
            }

        }
        // Reached only when the number fails to parse; the text goes back as written, ';'
        // included.
        buf.append(head);
        buf.append(entity);
        buf.append(';');
    }

    /**
     * Skips to the whitespace that follows the tag the head currently points to.
     */
    private void skipTagName()
    {
        int next;
        // Stops at whitespace, '/', '>', a char of 127 or above, or end of input, whose -1 fails
        // the lower bound.
        for (next = peek(false); next < 127 && next > 32 && next != '/' && next != '>'; next = peek(false))
        {
            pos++;
        }
    }

    /**
     * Returns the char at pos, lowercased for ASCII letters when toLower is set, or -1 at or past
     * the end.
     */
    private int peek(boolean toLower)
    {
        return toLowerIf(pos < length ? chars[pos] : -1, toLower);
    }

    /**
     * Only 'A' to 'Z' (65 to 90) are shifted by 32; every other value, including non-ASCII letters
     * and -1, passes through unchanged.
     */
    private static int toLowerIf(int ch, boolean toLower)
    {
        if (!toLower)
        {
            return ch;
        }
        return (ch > 64 && ch < 91) ? ch + 32 : ch;
    }

    /**
     * Moves pos forward unless that would go past length; landing exactly on length is allowed. A
     * move that would overshoot leaves pos where it was.
     */
    private void advance(int offset)
    {
        if (pos + offset > length)
        {
            return;
        }
        pos += offset;
    }

    /**
     * Like peek, at pos + offset. Offsets past the end give -1, which matches no letter, so
     * multi-letter name checks fail near the end of input instead of throwing.
     */
    private int peekAhead(int offset, boolean toLower)
    {
        return toLowerIf(offset + pos < length ? chars[offset + pos] : -1, toLower);
    }

    /**
     * Skips one attribute: its name, '=' and value, taking a quoted value whole even when it holds
     * spaces or '>'. It stops before '>', '<' or whitespace, and on "/>" it stops at the '>', so
     * the attribute loop then sees '>' and ends. With no terminator before the end of input, pos
     * moves to the end.
     */
    private void skipAttribute()
    {
        skipWhitespace();
        int endChar = -1;
        int offset;
        boolean quoted = false;
        for (offset = 0; (pos + offset) < length; offset++)
        {
            // Once inside quotes, only the matching quote char ends the scan, and offset++ steps
            // over it.
            if (quoted && (peekAhead(offset, false) == endChar))
            {
                offset++;
                break;
            }
            if (!quoted)
            {
                if (peekAhead(offset, false) == '\'' || peekAhead(offset, false) == '"')
                {
                    quoted = true;
                    endChar = peekAhead(offset, false);
                }
                else if (peekAhead(offset, false) == '>')
                {
                    endChar = '>';
                    break;
                }
                else if (peekAhead(offset, false) == '/' && peekAhead(offset + 1, false) == '>')
                {
                    offset++;
                    endChar = '>';
                    break;
                }
                else if (peekAhead(offset, false) == '<')
                {
                    endChar = '<';
                    break;
                }
                else if (isWhitespace(peekAhead(offset, false)))
                {
                    endChar = peekAhead(offset, false);
                    break;
                }
            }
        }
        pos += offset;
        skipWhitespace();
    }
}
