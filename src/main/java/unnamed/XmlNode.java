/*
 * Builds a node tree from MarkupReader tokens, starting at the reader's current token. The tags
 * id, value, type, data1 and data2 take the text of the token after them. An nds block holds a
 * nums count that sizes children, and each nd inside it is parsed recursively. Parsing returns at
 * the closing nd tag without consuming it, or at end of input.
 */
package unnamed;

public final class XmlNode {
    
    /** 节点类型 */
    public String type;
    
    /** 节点ID */
    public String id;
    
    /** 节点值 */
    public String value;
    
    /** 额外数据1 */
    public String data1;
    
    /** 额外数据2 */
    public String data2;
    
    /** 子节点列表 */
    public XmlNode[] children;

    public static XmlNode parse(MarkupReader reader) {
        XmlNode node = new XmlNode();

        int tokenType;
        while((tokenType = reader.type) != MarkupReader.TYPE_NONE) {
            if(tokenType == MarkupReader.TYPE_TAG_OPEN) {
                if(reader.text.equals("id")) {
                    // The next token's text is taken whatever that token's type is.
                    reader.next();
                    node.id = reader.text;
                } else {
                    if(reader.text.equals("value")) {
                        reader.next();
                        node.value = reader.text;
                    } else if(reader.text.equals("type")) {
                        reader.next();
                        node.type = reader.text;
                    } else if(reader.text.equals("data1")) {
                        reader.next();
                        node.data1 = reader.text;
                    } else if(reader.text.equals("data2")) {
                        reader.next();
                        node.data2 = reader.text;
                    } else if(reader.text.equals("nds")) {
                        int childCount = 0;
                        while((tokenType = reader.type) != MarkupReader.TYPE_NONE) {
                            if(tokenType == MarkupReader.TYPE_TAG_OPEN && reader.text.equals("nums")) {
                                reader.next();
                                if(reader.type != MarkupReader.TYPE_TEXT) {
                                    // A nums tag not followed by text, or a negative count, ends
                                    // the nds block at once.
                                    break;
                                }
                                // Non-numeric text makes Integer.parseInt throw
                                // NumberFormatException.
                                int count = Integer.parseInt(reader.text);
                                if(count < 0) {
                                    break;
                                }
                                // A later nums replaces the array and restarts the count. Children
                                // parsed before any nums, or beyond the count, are dropped.
                                node.children = new XmlNode[count];
                                childCount = 0;
                            } else if(tokenType == MarkupReader.TYPE_TAG_OPEN && reader.text.equals("nd")) {
                                // The recursive call stops on its closing nd tag, and the next()
                                // below then moves past it.
                                XmlNode child = parse(reader);
                                if(node.children != null && childCount < node.children.length) {
                                    node.children[childCount++] = child;
                                }
                            } else if(tokenType == MarkupReader.TYPE_TAG_CLOSE && reader.text.equals("nds")) {
                                break;
                            }

                            reader.next();
                        }
                    }
                }
            } else if(tokenType == MarkupReader.TYPE_TAG_CLOSE && reader.text.equals("nd")) {
                // The closing tag is left for the caller's next() to consume.
                return node;
            }

            reader.next();
        }

        return node;
    }
}
