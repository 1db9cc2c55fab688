/*
 * Keeps a browsing history as an array of entries, newest last. An entry is either {"a", page},
 * holding a live FormScreen, or {"b", storeKey, label}, holding only a saved page's key and label.
 * push appends a live page, then saves the page offset places below it and turns that entry into a
 * "b" entry. capacity and depth cap how much is kept, and any entry that leaves has its url
 * removed from the connection manager's cache. pop and removeByUrl take entries back out.
 */
package unnamed;

final class PageStack {
  private Object[] entries;
  /**
   * Entry count at which push drops the oldest entry. Once depth reaches it, push raises it to
   * depth plus 5.
   */
  private int capacity = 20;
  /**
   * Set by keepLast. At 0, push skips the cache removal for the entry below the newest depth
   * entries.
   */
  private int depth;
  /**
   * Distance below the newest entry at which push converts a live page. At 1 it converts the entry
   * just under the page being pushed.
   */
  private int offset = 1;

  private PageStack(BrowserScreen browser) {
  }

  PageStack(BrowserScreen browser, PageStack unused) {
    this(browser);
  }

  /**
   * Removes the newest entry and posts its label as event 1/101. A live page is dropped from the cache and
   * returned. For a "b" entry the url is posted as event 3/323 and null is returned.
   */
  static FormScreen pop(final PageStack stack) {
    if (stack.entries == null) {
      return null;
    }

    final Object[] e = (Object[]) stack.entries[stack.entries.length - 1];
    if (stack.entries.length < 2) {
      stack.entries = null;

    } else {
      final Object[] shorter = new Object[stack.entries.length - 1];
      System.arraycopy(stack.entries, 0, shorter, 0, (stack.entries.length - 1));
      stack.entries = shorter;
    }

    FormScreen p = null;
    String label = null;
    if (((String) (e[0])).equals("a")) {
      p = (FormScreen) e[1];
      label = p.label;
    } else {
      label = (String) e[2];
    }

    final InputEvent event = new InputEvent();
    event.type = 1;
    event.code = 101;
    event.data = label;
    App.CommandQueue.getInstance().post(event);

    if (p != null) {
      ConnectionManager.getInstance().removeCached(p.storeKey, true);
      return p;
    }

    /* only the url of the page was kept: post it in a second event */
    final InputEvent e2 = new InputEvent();
    e2.type = 3;
    e2.code = 323;
    e2.data = (String) e[1];
    App.CommandQueue.getInstance().post(e2);

    return null;
  }

  static int size(final PageStack stack) {
    if (stack.entries == null) {
      return 0;
    } else {
      return stack.entries.length;
    }
  }

  /**
   * Drops the oldest entries so that at most depth remain, removing each dropped url from the cache. For
   * example, 7 entries with depth 5 drop the first 2.
   */
  static void keepLast(final PageStack stack, final int depth) {

    if (stack.entries != null && (depth < stack.entries.length)) {
      final int diff = stack.entries.length - depth;

      final Object[] cache = new Object[stack.entries.length - diff];
      System.arraycopy(stack.entries, diff, cache, 0, cache.length);

      String url;

      for (int i = 0; i < diff; i++) {
        final Object[] e = (Object[]) stack.entries[i];
        url = null;
        if (((String) (e[0])).equals("b")) {
          url = (String) e[1];
        } else if (((String) (e[0])).equals("a")) {
          url = ((FormScreen) e[1]).storeKey;
        }
        ConnectionManager.getInstance().removeCached(url, true);
      }

      stack.entries = cache;
    }
    // depth is stored even when nothing is dropped, and push then uses it for its cache removal.
    stack.depth = depth;
  }

  /**
   * Searches from newest to oldest for the first entry whose normalized url matches. The match is
   * removed, and its page is returned if it was live; otherwise null is returned. With four
   * entries and a match at index 1, index 0 and indices 2 to 3 are copied into a three-slot array.
   */
  static FormScreen removeByUrl(final PageStack stack, final String url) {
    if (stack.entries == null || url == null) {
      return null;
    }
    FormScreen p = null;
    final String canonicalUrl = UrlEncoder.normalizeUrl(url);

    int i = stack.entries.length - 1;
    boolean found = false;

    while (i > -1) {
      final Object[] e = (Object[]) stack.entries[i];
      String entryUrl;
      if (((String) (e[0])).equals("b")) {
        entryUrl = (String) e[1];
      } else {
        p = (FormScreen) e[1];
        entryUrl = p.storeKey;
      }

      if (UrlEncoder.normalizeUrl(entryUrl).equals(canonicalUrl)) {
        found = true;
        break;
      }

      i--;
      p = null;
    }
    if (!found) {
      return null;
    }
    if (stack.entries.length < 2) {
      stack.entries = null;
      return p;
    }

    final Object[] c = new Object[stack.entries.length - 1];
    if (i != 0) {
      System.arraycopy(stack.entries, 0, c, 0, i);
    }
    if (i != (stack.entries.length - 1)) {
      System.arraycopy(stack.entries, i + 1, c, i, c.length - i);
    }

    stack.entries = c;
    return p;
  }

  static void push(final PageStack stack, final FormScreen page) {
    if (page == null) {
      return;
    }

    // Keeps capacity above depth, so the depth marking below can still apply.
    if (stack.depth > (stack.capacity - 1)) {
      stack.capacity = stack.depth + 5;
    }

    Object[] e = new Object[]{"a", page};

    if (stack.entries == null) {
      stack.entries = new Object[1];

    } else if (stack.entries.length == stack.capacity) {
      // the oldest entry leaves the stack
      Object[] oldest = (Object[]) stack.entries[0];
      String url = null;
      if (((String) (oldest[0])).equals("b")) {
        url = (String) oldest[1];
      } else if (((String) (oldest[0])).equals("a")) {
        url = ((FormScreen) oldest[1]).storeKey;
      }
      ConnectionManager.getInstance().removeCached(url, true);

      for (int i = 0; i < (stack.entries.length - 1); i++) {
        stack.entries[i] = stack.entries[i + 1];
      }
      stack.entries[stack.entries.length - 1] = null;

    } else {
      // Marks the entry that will sit just below the newest depth entries. For example, 6 entries
      // with depth 3 mark index 3, which after the push is fourth from the top. Until keepLast
      // sets a depth, nothing is marked.
      if (stack.depth > 0 && (stack.entries.length > (stack.depth - 1)) && (stack.entries.length < stack.capacity)) {
        Object[] marked = (Object[]) stack.entries[stack.entries.length - stack.depth];
        String url = null;
        if (((String) (marked[0])).equals("b")) {
          url = (String) marked[1];
        } else if (((String) (marked[0])).equals("a")) {
          url = ((FormScreen) marked[1]).storeKey;
        }
        ConnectionManager.getInstance().removeCached(url, true);
      }
      final Object[] grown = new Object[stack.entries.length + 1];
      System.arraycopy(stack.entries, 0, grown, 0, stack.entries.length);
      stack.entries = grown;
    }
    // The new live entry takes the last slot, either the newly grown slot or the one freed by the
    // shift.
    stack.entries[stack.entries.length - 1] = e;

    // With offset 1 this is the entry just below the new one. Its page saves its state along with
    // the newer page's normalized url, then it is replaced by a "b" entry holding its storeKey and
    // label.
    final int id = stack.entries.length - stack.offset - 1;
    if (id >= 0) {
      e = (Object[]) stack.entries[id];

      if (!((String) (e[0])).equals("b")) {
        final FormScreen form = (FormScreen) ((Object[]) stack.entries[id])[1];

        if (form != null) {
          Object[] newer = (Object[]) stack.entries[id + 1];
          String url = null;
          if (((String) (newer[0])).equals("a")) {
            url = ((FormScreen) newer[1]).storeKey;
          }
          form.saveAll(false, UrlEncoder.normalizeUrl(url));
          stack.entries[id] = new Object[]{"b", form.storeKey, form.label};
        }
      }
    }
  }
}
