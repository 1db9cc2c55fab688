/*
 * Turns style sheet text into rules, each a selector with key/value rows, then applies them to a
 * parsed HTML tree. The constructor does all the work: a scan loop skips whitespace, starts a rule
 * at '#' or '.', skips from one '/' to the next, and steps over any other character. The state
 * field is shared with the helpers, and -1 ends the scan at end of input. Once scanning ends it
 * blocks until the HtmlParser reports completion, then dispatches each stored rule to the root in
 * source order.
 */
package unnamed;

public final class StyleParser
{

    private char[] text;
    private LoadResult[] rules;
    private int ruleCount;
    private int pos;
    private int length;

    /**
     * 0 while scanning, 1 or 2 for a rule, 4 for a '/' section, -1 once input is exhausted.
     */
    private int state;

    /**
     * Returns at once, leaving no rules, when the data is null or the parser has no root yet.
     */
    public StyleParser(char[] data, HtmlParser parser)
    {
        if (data == null || parser.getRoot() == null)
        {
            return;
        }

        this.ruleCount = 0;
        this.text = data;
        this.length = this.text.length;

        while (true)
        {

            if (this.state == -1)
            {
                break;
            }

            int c = 0;
            this.state = 0;
            skipWhitespace();
            c = peek();

            switch (c)
            {
                // End of input after skipping whitespace.
                case -1:
                    this.state = -1;
                    break;

                case 35:
                    this.state = 1;
                    break;

                case 46:
                    this.state = 2;
                    break;

                case 47:
                    this.state = 4;
                    break;
            }

            switch (this.state)
            {
                case 0:
                    this.pos++;
                    continue;

                case 1:
                case 2:
                    // '#' marks a rule with forSelectable = true; '.' marks forSelectable = false.
                    this.pos++;
                    parseRule(this.state == 1);
                    continue;

                case 4:
                    this.pos++;
                    skipTo(47);

                    if (peek() == -1)
                    {
                        this.state = -1;
                    }
                    else
                    {
                        this.pos++;
                    }
                    break;
            }
        }

        // rules can only be applied once the document tree is complete
        while (!parser.parsed)
        {
            try
            {
                Thread.sleep(100L);
            }
            catch (Exception e)
            {

            }
        }

        ScrollContainer root = parser.getRoot();

        if (root == null)
        {
            return;
        }

        if (this.rules == null)
        {
            return;
        }

        // Each rule is sent once in source order and its slot cleared; dirty rules are skipped.
        for (int i = 0; i < this.ruleCount && i <= this.rules.length - 1; i++)
        {
            if (this.rules[i] == null || this.rules[i].dirty)
            {
                continue;
            }

            root.dispatchEvent(this.rules[i]);
            this.rules[i] = null;
        }

        this.rules = null;
    }

    /**
     * The selector is the trimmed text from the current position up to '{'; with no '{' no rule is
     * made. Then "key:value" pairs separated by ';' are read up to '}'. ".t { a: ff0000; h: b }"
     * gives selector "t" and rows [a, ff0000] and [h, b].
     */
    private void parseRule(boolean visible)
    {
        skipWhitespace();

        if (peek() == -1)
        {
            return;
        }

        int start = this.pos;
        skipTo(123);

        if (peek() == -1)
        {
            return;
        }

        LoadResult rule = new LoadResult();
        rule.forSelectable = visible;
        rule.selector = new String(this.text, start, this.pos - start).trim();
        this.pos++;

        String key = null;
        String value = null;

        start = this.pos;
        int count = 0;

        while (peek() == -1 || peek() != '}')
        {
            // True means '}' came before any ':', which ends the declarations.
            if (skipUntil(58, 125))
            {
                break;
            }

            // Input ending at or right after ':' stops the whole scan.
            if (peek() == -1 || peekAhead(1) == -1)
            {
                this.state = -1;
                break;
            }

            // A key followed directly by '}' adds no row.
            if (peekAhead(1) == 125)
            {
                break;
            }

            key = new String(this.text, start, this.pos - start);

            this.pos++;

            start = this.pos;
            skipUntil(59, 125);

            value = new String(this.text, start, this.pos - start);

            // A '}' is left in place so the checks below and the scan loop see it.
            if (peek() != 125) this.pos++;

            start = this.pos;

            // Rows start at 5 and grow by 5; the array is cut to count afterwards.
            if (rule.rows == null)
            {
                rule.rows = new String[5][2];
            }
            else if (count > rule.rows.length - 1)
            {
                String[][] old = rule.rows;
                rule.rows = new String[count + 5][2];
                System.arraycopy(old, 0, rule.rows, 0, count);
            }

            rule.rows[count][0] = key.trim();
            rule.rows[count][1] = value.trim();

            count++;

            if (peek() == -1 || peek() == 125)
            {
                break;
            }

        }

        // A block with no rows yields no rule.
        if (rule.rows == null || count == 0)
        {
            rule = null;
        }
        else
        {
            String[][] old = rule.rows;
            rule.rows = new String[count][2];
            System.arraycopy(old, 0, rule.rows, 0, count);
        }

        if (rule == null)
        {
            return;
        }

        if (rule == null || rule.dirty || rule.rows == null)
        {
            return;
        }

        int len = 0;

        if (this.rules == null)
        {
            // The rule table starts at 10 entries and grows by 10.
            this.rules = new LoadResult[10];
        }
        else if (this.ruleCount > this.rules.length - 1)
        {
            len = this.rules.length;
            LoadResult[] old = this.rules;
            this.rules = new LoadResult[len + 10];
            System.arraycopy(old, 0, this.rules, 0, len);
        }

        this.rules[this.ruleCount++] = rule;
    }

    /**
     * -1 marks end of input, since chars are never negative.
     */
    private int peek()
    {
        if (this.pos >= this.length)
        {
            return -1;
        }

        return this.text[this.pos];
    }

    /**
     * Treats every control character 0 to 32 and 127 as whitespace; reaching the end sets state to
     * -1.
     */
    private void skipWhitespace()
    {
        int c = peek();

        while ((c >= 0 && c <= 32) || c == 127)
        {
            this.pos++;
            c = peek();
        }

        if (c == -1)
        {
            this.state = -1;
        }
    }

    /**
     * Leaves pos on the target, or at the end if the target is absent.
     */
    private void skipTo(int target)
    {
        int c = peek();

        while (c != target)
        {

            if (c == -1)
            {
                return;
            }

            this.pos++;
            c = peek();
        }
    }

    /**
     * Returns true only when terminateChar appears before stopChar; reaching stopChar or the end
     * gives false. pos stays on the character found.
     */
    private boolean skipUntil(int stopChar, int terminateChar)
    {
        int c = peek();

        while (c != stopChar)
        {

            if (c == -1)
            {
                return false;
            }

            if (c == terminateChar)
            {
                return true;
            }

            this.pos++;
            c = peek();
        }

        return false;
    }

    /**
     * Returns the character right after pos, or -1 past the end.
     */
    private int peekAhead(int offset)
    {

        if ((this.pos + 1) < this.length)
        {
            return this.text[this.pos + 1];
        }

        return -1;
    }
}
