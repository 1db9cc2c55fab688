/*
 * Pull tokenizer over markup text: each next call reads one token and sets type to open tag, close
 * tag, declaration, text or none, with text holding the tag name or the decoded text. The stream
 * constructor reads the whole input into a growing byte buffer, decodes it as UTF-8, falling back
 * to the platform default, and then works like the array constructor. Text content has character
 * entities resolved by readEntity, while tag attributes are skipped without being kept.
 */
package unnamed;

import java.io.InputStream;

public final class MarkupReader {

    public static final int TYPE_TAG_OPEN = 1;
    public static final int TYPE_TAG_CLOSE = 3;
    public static final int TYPE_TAG_DECL = 0;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_NONE = -1;
    public int type;
    public String text = null;

    private int pos;
    private char[] chars;
    private int length;

    public MarkupReader(char[] characters) {
        chars = characters;
        // A null array gives length 0, so the first next call yields TYPE_NONE.
        length = chars == null ? 0 : chars.length;
    }

    public MarkupReader(InputStream in) {
        // The buffer grows by 1024 bytes whenever it is full, e.g. after 1024 bytes it is copied
        // into a 2048-byte array before the next read.
        byte[] data = new byte[1024 * 1];
        int size = 0;
        int count = 0;
        while (true) {

            try {
                count = in.read(data, size, data.length - size);
            } catch (Exception ex) {
                // After a read failure chars stays null and length 0, so every next call yields
                // TYPE_NONE as well.
                type = TYPE_NONE;
                return;
            }
            if (count < 0) {
                break;
            }
            size = (size + count);

            if (size >= data.length) {
                byte[] newData = new byte[data.length + 1024 * 1];
                System.arraycopy(data, 0, newData, 0, size);
                data = newData;
            }
        }
        // Empty input leaves chars null, so next behaves as at end of input.
        if (size <= 0) {
            type = TYPE_NONE;
            return;
        }
        byte[] bytes = new byte[size];
        System.arraycopy(data, 0, bytes, 0, size);
        data = null;
        String decoded = null;
        try {
            decoded = new String(bytes, "UTF-8");
        } catch (Exception ex) {
            decoded = new String(bytes);
        }
        chars = decoded.toCharArray();
        length = chars.length;
    }

    public final void next() {

        // Clearing text first means declarations and end of input leave it null.
        text = null;

        // Find start of tag (or text)
        skipWhitespace();

        switch (peek()) {
            case -1:
                type = TYPE_NONE;
                break;

            case '<':

                // Open or close tag found
                pos++;
                skipWhitespace();

                switch (peek()) {
                    case -1:
                        type = TYPE_NONE;
                        break;

                    case '/':

                        // Closing tag
                        pos++;
                        skipWhitespace();
                        type = TYPE_TAG_CLOSE;
                        break;

                    case '?':

                        // Declaration
                        pos++;
                        // Everything up to the first '?' and then the next '>' is skipped, so the
                        // declaration's contents are not kept.
                        skipUntil('?');
                        skipUntil('>');
                        pos++;
                        type = TYPE_TAG_DECL;
                        break;

                    default:

                        // Opening tag
                        type = TYPE_TAG_OPEN;
                        break;
                }
                break;

            default:

                // Default to text
                type = TYPE_TEXT;
                break;
        }

        // Read opening tag name (or text contents)
        switch (type) {
            case TYPE_NONE:
                return;

            case TYPE_TAG_OPEN:
            case TYPE_TAG_CLOSE:

                StringBuffer name = new StringBuffer();
                int c = peek();
                // The name stops at whitespace, non-ASCII characters, '/' or '>', so for "<br/>"
                // the name is "br".
                while (c < 0x7F && c > 0x20 && c != '/' && c != '>') {
                    name.append((char) c);
                    pos++;

                    c = peek();
                }

                // Store tag name and skip to the end of the tag
                text = name.toString();
                // Attributes and a self-closing slash are discarded, and no separate close token
                // is produced for a self-closing tag.
                skipUntil('>');
                pos++;
                return;

            case TYPE_TEXT:

                text = readText('<');
                break;

            case TYPE_TAG_DECL:

                break;
        }
    }

    private void skipWhitespace() {
        int c = peek();
        // peek returns -1 at the end, which lies outside this range, so the loop stops there.
        while ((c >= 0x00 && c <= 0x20) || c == 0x7F) {
            if (c == -1) {
                break;
            }
            pos++;
            c = peek();
        }
    }

    private void skipUntil(int end) {
        int c = peek();
        while (c != end) {
            if (c == -1) {
                break;
            }
            pos++;
            c = peek();
        }
    }

    private String readText(int end) {
        StringBuffer text = new StringBuffer();
        int c = 0;
        // next has already skipped leading whitespace; inner whitespace is copied and trailing
        // whitespace is dropped, e.g. "a b  <" gives "a b".
        while ((c = peek()) != '<') {

            // Stop at end of input
            if (c < 0) {
                break;
            }

            // Skip over whitespace; it is kept below unless the text ends after it
            int start = pos;
            while ((c >= 0x00 && c <= 0x20) || c == 0x7F) {

                // Stop at start of next tag marker (or end of input)
                if (c == '<' || c < 0) {
                    break;
                }
                pos++;

                // Read next char
                c = peek();
            }
            if (c < 0 || c == '<') {
                break;
            }
            // The whitespace run between start and pos is copied only once a non-space character
            // follows it.
            text.append(chars, start, pos - start);

            // If entity marker found, resolve it from reference to raw char
            if (c == '&') {

                // After '&', '#' selects a decimal code and "#x" a hexadecimal one; otherwise the
                // entity is a name.
                pos++;
                c = 0;
                int type = ENTITY_STRING;
                if (peek() == '#') {

                    pos++;
                    type = ENTITY_DECIMAL;
                    if (peek() == 'x') {

                        pos++;
                        type = ENTITY_HEXA;
                    }
                }

                readEntity(type, end, text);
            } else {

                // Append the character and look ahead
                text.append((char) c);
                pos++;
            }
        }
        return text.toString();
    }

    // Entity reference formats
    private static final int ENTITY_DECIMAL = -1;
    private static final int ENTITY_STRING = 0;
    private static final int ENTITY_HEXA = 1;

    private void readEntity(final int type, int end, StringBuffer text) {

        // Read char code or name char by char
        int length = 0;
        // Reading stops at end of input, at the end character ('<' from readText), at '=' or at
        // ';'.
        while (peek() >= 0 && peek() != end && peek() != '=' && peek() != ';') {
            length++;
            pos++;
        }

        // Store string marker for fall-through
        String marker = null;
        switch (type) {
            case ENTITY_STRING:
                marker = "&";
                break;
            case ENTITY_HEXA:
                marker = "&#x";
                break;
            case ENTITY_DECIMAL:
                marker = "&#";
                break;
        }

        if (length < 1) {

            // Abort code/name reading and break out, append tokens as is
            text.append(marker);
            return;
        } else {

            // Entity name or code
            String code = new String(chars, pos - length, length);
            if (peek() != ';') {

                // Abort code/name reading and break out, append tokens as is
                text.append(marker);
                text.append(code);
                return;
            }
            pos++;
            // The ';' is consumed before decoding, so a known entity leaves no trailing semicolon
            // in the text.
            if (type == ENTITY_STRING) {

                // Names match by prefix only, so "amp" and "ampersand" both give '&', and "nbsp"
                // gives a plain space.
                if (code.startsWith("am")) {
                    text.append("&");
                } else if (code.startsWith("ap")) {
                    text.append("'");
                } else if (code.startsWith("n")) {
                    text.append(" ");
                } else if (code.startsWith("q")) {
                    text.append("\"");
                } else if (code.startsWith("g")) {
                    text.append(">");
                } else if (code.startsWith("l")) {
                    text.append("<");
                } else {

                    // Unknown entity name, append as-is
                    text.append(marker);
                    text.append(code);
                }
                return;
            }

            // Entity is a character code
            try {

                // E.g. "&#x41;" gives 'A' (0x41 = 65). The cast keeps only the low 16 bits.
                text.append((char) (type > 0 ? Integer.parseInt(code, 16)
                        : Integer.parseInt(code)));
            } catch (Exception ex) {

                // Invalid numeric char entity, append as-is
                text.append(marker);
                text.append(code);
                text.append(";");
            }
        }
    }

    private int peek() {
        // -1 marks the end of input, and every loop above stops on it.
        if (pos < length) {
            return chars[pos];
        }
        return -1;
    }
}
