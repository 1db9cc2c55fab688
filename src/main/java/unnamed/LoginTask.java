/*
 * Runs one background job per instance, chosen by the mode that a factory method stores together
 * with a payload and an optional extra; start() runs run() on a new thread. Modes 1 and 5 wait for
 * a DownloadTask, reporting errors or handing binary and music content to dialogs, and otherwise
 * decode and parse the page into a form. Modes 2 and 8 fetch text for a StyleParser or a
 * message-bar menu. Mode 4 starts a mode-8 ad fetch, applies a login response to App.d and waits
 * for the search-engine image; mode 6 parses text and chains a mode-7 task that reuses the same
 * parser. Results reach the UI only as InputEvents posted to App.CommandQueue, while App.d fields
 * such as urlIndex are shared with other threads.
 */
package unnamed;

/**
 * Background worker; the mode chosen by the factory methods selects
 * what {@link #run()} does.
 */
public final class LoginTask implements Runnable {

    /**
     * The payload type depends on the mode and run() casts it unchecked. Modes 1, 2, 5 and 8 hold
     * a DownloadTask, while modes 4, 6 and 7 hold char arrays. Extra is a "1"/"0" string, a char
     * array, an HtmlParser or null.
     */
    private int mode;
    /**
     * Set to null once the binary or music dialog has been posted, so getResponse and getCode
     * report nothing afterwards.
     */
    private Object payload;
    /**
     * In modes 1 and 5, "1" selects strict handling. It is passed to App.d.setSuppressed and
     * becomes the restricted flag of the posted form.
     */
    private Object extra;

    /**
     * No check of payload type is made here; run() relies on the factories pairing each mode with
     * the matching payload.
     */
    private LoginTask(Object payload, int mode, Object extra) {
        this.payload = payload;
        this.mode    = mode;
        this.extra   = extra;
    }

    // =====================================================================
    //  Factory methods
    // =====================================================================

    /** Build a login POST request. */
    public static final LoginTask forLogin(String endpoint, boolean retry, boolean hasCached) {
        // A null endpoint falls back to the server currently selected by config.urlIndex.
        // tryNextServer advances that index.
        if (endpoint == null) {
            endpoint = App.d.urls[App.d.urlIndex];
        }

        // For example, with useProxy true and wapMode false, the body ends in
        // <k>login</k><ini>A:WAP</ini><trynet>TryNet</trynet></c>.
        StringBuffer xml = new StringBuffer();
        xml.append("<c>");
        xml.append(App.d.buildRequestXml());
        xml.append("<k>login</k>");
        xml.append("<ini>");
        xml.append(new StringBuffer("A:").append(
                ConnectionManager.getInstance().useProxy ? "WAP" : "NET").toString());
        xml.append("</ini>");
        xml.append("<trynet>");
        // wapMode is a separate flag from useProxy, so ini and trynet can disagree.
        xml.append(ConnectionManager.getInstance().wapMode ? "TryWap" : "TryNet");
        xml.append("</trynet>");
        xml.append("</c>");

        byte[] body = null;
        // If UTF-8 encoding fails, body is null and the factory returns null at the next step.
        try { body = xml.toString().getBytes("UTF-8"); } catch (Exception e) { body = null; }
        if (body == null) return null;

        // The final argument is 500 when retry is set and 0 otherwise. If the connection manager
        // returns no request, the factory returns null, so callers must check.
        DownloadTask request = ConnectionManager.getInstance()
                .postWithTimeout(endpoint, body, true, 5000, 1, retry ? 500 : 0);
        if (request == null) return null;

        // Mode 5 enables server failover in awaitReady and error code 3 in notifyError. hasCached
        // becomes the "1"/"0" strict flag.
        return new LoginTask(request, 5, hasCached ? "1" : "0");
    }

    /** Build a page task from UTF-8 bytes; the optional second text is opened after it. */
    public static final LoginTask forTextPair(byte[] primary, byte[] secondary) {
        if (primary == null) return null;

        String primaryText = null, secondaryText = null;
        // A primary text that cannot be decoded aborts the factory, whereas a failure on the
        // secondary text only drops that text.
        try { primaryText = new String(primary, "UTF-8"); } catch (Exception e) { return null; }
        try { if (secondary != null) secondaryText = new String(secondary, "UTF-8"); } catch (Exception e) { secondaryText = null; }

        // The secondary text rides in extra; in mode 6 it becomes a chained mode-7 task.
        return new LoginTask(primaryText.toCharArray(), 6, secondaryText == null ? null : secondaryText.toCharArray());
    }

    /** Wrap an existing DownloadTask response. */
    public static final LoginTask forResponse(DownloadTask request, boolean hasCached) {
        if (request == null) return null;
        // Mode 1 follows the same run() path as mode 5 but waits once and never switches servers.
        return new LoginTask(request, 1, hasCached ? "1" : "0");
    }

    /** Build a resource-fetch task with a parser callback. */
    public static final LoginTask forCallback(String endpoint, HtmlParser parser) {
        DownloadTask request = ConnectionManager.getInstance().load(endpoint, 3000, 1);
        if (request == null || parser == null) return null;
        // Mode 2 keeps the parser in extra, and openPage later hands it to a StyleParser.
        return new LoginTask(request, 2, parser);
    }

    /** Build a config-bootstrap task from UTF-8 bytes. */
    public static final LoginTask forBytes(byte[] data) {
        if (data == null) return null;
        String s = null;
        try { s = new String(data, "UTF-8"); } catch (Exception e) { return null; }
        // Mode 4 holds the login response text that loadConfig parses; extra stays null.
        return new LoginTask(s.toCharArray(), 4, null);
    }

    // =====================================================================
    //  Accessors
    // =====================================================================

    public final DownloadTask getResponse() {
        // Modes 2 and 8 also hold a DownloadTask, but only modes 1 and 5 expose it here.
        if (payload != null && (mode == 1 || mode == 5))
            return (DownloadTask) payload;
        return null;
    }

    /**
     * 0 means no response is available. Code 100 is the only value that run() treats as success.
     */
    public final int getCode() {
        if (payload != null && (mode == 1 || mode == 5))
            return ((DownloadTask) payload).getResponseCode();
        return 0;
    }

    // =====================================================================
    //  Lifecycle
    // =====================================================================

    public final void start() {
        // Each call starts another thread over the same fields, so calling it twice runs the job
        // twice at once.
        new Thread(this).start();
    }

    // =====================================================================
    //  Thread entry
    // =====================================================================

    public final void run() {
        // Any mode without a case, such as 3, only reaches the System.gc() at the end.
        switch (mode) {

            // ---- Fetch + parse a page --------------------------------------
            case 1: case 5: {
                DownloadTask  request  = (DownloadTask) payload;
                ConnectionManager cm = ConnectionManager.getInstance();

                // awaitReady fails only for a null argument. State 6 is the value that every
                // ending branch of this case sets.
                if (!awaitReady(cm, request)) { request.setState(6); break; }
                // Cancellation is checked again after each slow step because the request can be
                // cancelled meanwhile. A cancelled URL is dropped from the cache and nothing is posted.
                if (request.isCancelled()) { cm.removeCached(request.getUrl(), true); break; }
                // Any code other than 100 goes to notifyError, which picks the message by online
                // state and mode and then sets state 6.
                if (request.getResponseCode() != 100) { notifyError(cm, request); break; }

                // This header chooses among the binary dialog, the music actions and the page path
                // below.
                String type = request.getHeader("response-type");

                // Binary content — offer the native browser
                if (request.progress == 4 || "any".equals(type) || "image".equals(type)) {
                    cm.getContent((DownloadTask) payload, true);

                    LayoutWidget[] menu = MenuPanel.newArray(1);
                    menu[0] = MenuPanel.createTitle("Открыть в родном браузере?");

                    CompositeElement[] choices = MessageBar.createArray(2);
                    choices[0] = MessageBar.createLabel("Да");
                    String go = new StringBuffer("browser://").append(UrlEncoder.normalizeUrl(request.getUrl())).toString();
                    MessageBar.setItem(choices[0], 5, 504, go);

                    choices[1] = MessageBar.createLabel("Нет");
                    MessageBar.setItem(choices[1], 5, 501, null);

                    // The dialog data is laid out as title, menu widgets and choice labels, and is
                    // posted as type 5, code 502.
                    Object[] dlg = new Object[3];
                    dlg[0] = "Сообщение";
                    dlg[1] = menu;
                    dlg[2] = choices;

                    InputEvent evt = new InputEvent();
                    evt.type = 5; evt.code = 502; evt.data = dlg;
                    payload = null;
                    App.CommandQueue.getInstance().post(evt);

                    request.setState(6);
                    break;
                }

                // Music — hand off to player or jump out to browser
                if (App.d.audioSupported && "music".equals(type)) {
                    String hash = UrlEncoder.normalizeUrl(request.getUrl());
                    OptionItem[] actions = GroupItem.createArray(2);
                    // The last argument is true when UrlEncoder does not report the response's
                    // content-type as supported.
                    actions[0] = GroupItem.createItem("Прослушать", 7, 701,
                            new Object[] { hash },
                            !UrlEncoder.isTypeSupported(request.getHeader("content-type")));
                    actions[1] = GroupItem.createItem("Скачать", 3, 305,
                            new StringBuffer("browser://").append(hash).toString(),
                            false);

                    payload = null;
                    InputEvent evt = new InputEvent();
                    evt.type = 6; evt.code = 604; evt.data = actions;
                    App.CommandQueue.getInstance().post(evt);
                    request.setState(6);
                    break;
                }

                if (request.isCancelled()) { cm.removeCached(request.getUrl(), true); break; }

                // Page path
                String suffix = (String) (extra == null ? "0" : extra);
                boolean strict = suffix.equals("1");

                byte[] raw = (byte[]) cm.getContent(request, false);
                if (raw == null) { notifyError(cm, request); break; }
                // The strict flag is applied before decoding, so it stays set even if decoding
                // then fails.
                App.d.setSuppressed(strict);

                String enc = request.getHeader("charset");
                // A missing charset defaults to UTF-8. An unsupported one is reported through
                // notifyError, unlike modes 2 and 8, which fall back to the platform charset.
                if (enc == null) enc = "UTF-8";
                String decoded;
                try { decoded = new String(raw, enc); } catch (Exception e) { notifyError(cm, request); break; }
                // The raw buffer is no longer needed once the text is decoded, so it is cleared
                // before the slow parse.
                request.clearBuffer();

                if (request.isCancelled()) { cm.removeCached(request.getUrl(), true); break; }

                // When no page could be shown, the URL is dropped from the cache, as on cancellation.
                boolean ok = displayPage((DownloadTask) payload, decoded.toCharArray(), strict);
                if (!ok) cm.removeCached(request.getUrl(), true);
                break;
            }

            // ---- Fetch a page or the ad menu -------------------------------
            case 2: case 8: {
                DownloadTask  request  = (DownloadTask) payload;
                ConnectionManager cm = ConnectionManager.getInstance();
                // These modes neither switch servers nor report errors; a missing body just ends
                // the thread.
                if (!awaitReady(cm, request)) break;

                byte[] raw = (byte[]) cm.getContent(request, false);
                if (raw == null) break;

                String enc = request.getHeader("charset");
                if (enc == null) enc = "UTF-8";
                String decoded;
                try { decoded = new String(raw, enc); } catch (Exception e) {
                    // Decoding again with the platform default charset means these modes never
                    // abort on an unknown charset.
                    decoded = new String(raw);
                }
                request.clearBuffer();

                // The outer case shares the fetch and decode steps, so the mode is tested again to
                // choose the consumer.
                switch (mode) {
                    case 2: openPage(decoded.toCharArray()); break;
                    case 8: showMenu(decoded.toCharArray()); break;
                    default: break;
                }
                break;
            }

            // ---- Config bootstrap ------------------------------------------
            case 4: {
                char[] xml = (char[]) payload;
                // loadConfig has already started the ad-menu task. It returns the search-engine
                // request, or null when the response named none.
                DownloadTask request = loadConfig(xml);
                if (request == null) break;

                ConnectionManager cm = ConnectionManager.getInstance();
                // Unlike awaitReady, this wait has no cancellation check and polls every 20 ms
                // until the content is loaded.
                while (!ConnectionManager.isLoaded(request)) {
                    try { Thread.sleep(20); } catch (Exception e) { /* keep polling */ }
                }
                App.d.searchEngineImage = (byte[]) cm.getContent(request, true);

                // The record key is built from "sea", and SaveProgressTask receives this task, the
                // loader and the key before the loader is queued.
                String key = UrlEncoder.recordName("sea");
                Request loader = Request.forRecord(key);
                if (loader != null) {
                    loader.setCallback(new SaveProgressTask(this, loader, key));
                    TaskQueue.getInstance().submit(loader);
                }
                System.gc();
                // Returning skips the shared System.gc() after the switch, which is why it is
                // called just above.
                return;
            }

            // ---- Parse and show a page -------------------------------------
            case 6: {
                char[] primary   = (char[]) payload;
                // A null URL is passed because this text does not come from a request.
                HtmlParser parser = HtmlParser.create(primary, null);
                if (parser != null) {
                    char[] secondary = (char[]) extra;
                    LoginTask chainNext = null;
                    if (secondary != null && parser != null) {
                        // The chained task is created before parsing but started only after
                        // process() returns, so mode 7 gets a parser that has already handled the
                        // primary text.
                        chainNext = new LoginTask(secondary, 7, parser);
                    }
                    parser.process();
                    if (chainNext != null) chainNext.start();
                    // The flags give result code 315: not from cache, with progress, not
                    // restricted.
                    dispatchResult(parser.getRoot(), false, true, false);
                }
                break;
            }

            // ---- Open the second text with the parser from mode 6 ----------
            case 7: {
                // Here extra is the HtmlParser that mode 6 passed to the chained task.
                openPage((char[]) payload);
                break;
            }
        }
        // Every case that breaks, including unknown modes, ends here.
        System.gc();
    }

    // =====================================================================
    //  Internal helpers
    // =====================================================================

    /**
     * Waits until the request has loaded; in mode 5 moves on to the next
     * server for as long as {@link #tryNextServer} asks to.
     *
     * @return {@code false} only if an argument is {@code null}.
     */
    private boolean awaitReady(ConnectionManager cm, DownloadTask request) {
        // A cancelled or failed request still returns true, because run() checks cancellation and
        // response code itself.
        if (cm == null || request == null) return false;

        // Other modes wait once. Mode 5 waits again after each server switch. Because
        // config.urlIndex only grows, the loop ends by the last URL.
        do {
            // other modes: wait until loaded
            if (mode != 5) {
                // A cancelled request returns at once without waiting for it to load.
                if (request.isCancelled()) return true;
                while (!ConnectionManager.isLoaded(request)) {
                    try { Thread.sleep(20); } catch (Exception e) { /* keep polling */ }
                }
                return true;
            }

            // mode 5: wait, then possibly switch to the next server
        } while (!tryNextServer(cm, request));

        return true;
    }

    /** Compose an InputEvent describing the failure and dispatch it. */
    private void notifyError(ConnectionManager cm, DownloadTask request) {
        InputEvent evt = null;

        // Being offline takes priority: data {1}. Otherwise mode 5 gets {3} and mode 1 gets {2}.
        // Modes 2 and 8 never call this, and any other mode posts no event.
        if (!cm.online) {
            evt = new InputEvent();
            evt.data = new int[] { 1 };
        } else if (mode == 5) {
            evt = new InputEvent();
            evt.data = new int[] { 3 };
        } else if (mode == 1) {
            evt = new InputEvent();
            evt.data = new int[] { 2 };
        }

        if (evt != null) {
            evt.type = 3; evt.code = 318;
            App.CommandQueue.getInstance().post(evt);
        }
        // State 6 is set even when no event was posted.
        request.setState(6);
    }

    /**
     * Moves the request to the next server URL when it did not answer with
     * code 100 and another server remains.
     * <p>Returns {@code false} after switching URLs, so the caller waits
     * again; {@code true} otherwise.</p>
     */
    private boolean tryNextServer(ConnectionManager cm, DownloadTask request) {
        // only relevant for mode 5
        if (mode != 5) return true;

        // The loop body in awaitReady is empty for mode 5, so this is where that mode actually
        // waits.
        while (!ConnectionManager.isLoaded(request)) {
            try { Thread.sleep(20); } catch (Exception e) { /* keep polling */ }
        }

        if (request.isCancelled()) return true;
        if (request.getResponseCode() == 100) return true;
        // Stops at the last entry. With three URLs, urlIndex 2 returns true, while urlIndex 1
        // moves on to index 2.
        if (App.d.urlIndex > App.d.urls.length - 2) return true;

        // only when the request still targets the current server
        if (!UrlEncoder.normalizeUrl(request.getUrl()).equals(UrlEncoder.normalizeUrl(App.d.urls[App.d.urlIndex])))
            return true;

        // The pre-increment writes the new index to shared App.d before retargeting, so a later
        // forLogin with a null endpoint also uses the new server.
        cm.retarget(request, App.d.urls[++App.d.urlIndex]);
        // The old answer stays loaded until tick restarts the task, so wait for that first.
        while (ConnectionManager.isLoaded(request) && request.getResponseCode() != 100 && !request.isCancelled()) {
            try { Thread.sleep(20); } catch (Exception e) { /* keep polling */ }
        }
        // Returning false makes awaitReady loop again. With three URLs at index 0 and no code 100
        // each time, the request moves to 1, then to 2, and stops there.
        return false;
    }

    /**
     * Parses the page text and posts the resulting form.
     *
     * @return {@code false} if nothing could be parsed.
     */
    private boolean displayPage(DownloadTask request, char[] chars, boolean strict) {
        // Returning false for empty text makes run() drop the URL from the cache.
        if (chars == null || chars.length < 1) {
            request.setState(6);
            return false;
        }
        // A cancelled request leaves the state unchanged; run() then drops the URL from the cache.
        if (request.isCancelled()) return false;

        // State 5 covers the parse; every exit after this point sets state 6.
        request.setState(5);
        HtmlParser parser = HtmlParser.create(chars, request.getUrl());
        if (parser == null) {
            request.setState(6);
            return false;
        }
        // When ImageListView.confirmed is set, a type-2 event with code 203 and data "F" is posted
        // before parsing starts.
        if (ImageListView.confirmed) {
            InputEvent evt = new InputEvent();
            evt.type = 2; evt.code = 203; evt.data = "F";
            App.CommandQueue.getInstance().post(evt);
        }
        App.d.setAllowNavigation(true);
        boolean processed = parser.process();
        request.setState(6);

        FormScreen form = parser.getRoot();
        if (form == null || !processed) {
            // The request is removed when there is no form or processing failed, yet a form that
            // exists is still dispatched below.
            ConnectionManager.getInstance().removeRequest(request, true);
        }
        // Returns true so the caller does not also drop the URL from the cache.
        if (form == null) {
            request.setState(6);
            return true;
        }
        // processed becomes the fromCache flag, so success posts code 311 and a failed process
        // with a form posts 313.
        dispatchResult(form, processed, false, strict);
        // The html-page flag is true only when response-type is exactly "html".
        App.d.setHtmlPage("html".equals(request.getHeader("response-type")));
        return true;
    }

    // =====================================================================
    //  Result dispatch
    // =====================================================================

    /**
     * Pack a parsed FormScreen into an InputEvent and enqueue it.
     * When the form has a label, a second event carrying it is posted too.
     */
    private static void dispatchResult(FormScreen form, boolean fromCache,
                                       boolean withProgress, boolean restricted) {
        if (form == null) return;

        InputEvent result = new InputEvent();
        result.type = 3;
        // Examples: (true, any) gives 311, (false, true) gives 315 and (false, false) gives 313.
        result.code = fromCache ? 311 : (withProgress ? 315 : 313);

        // Event data is a two-element array: the form, then "1" for restricted or "0".
        result.data = new Object[] { form, restricted ? "1" : "0" };

        // also post the form's label
        if (form.label != null) {
            InputEvent uiEvt = new InputEvent();
            uiEvt.type = 1; uiEvt.code = 101; uiEvt.data = form.label;
            // postAll hands both events over together, with the result before the label event.
            App.CommandQueue.getInstance().postAll(new InputEvent[] { result, uiEvt });
        } else {
            App.CommandQueue.getInstance().post(result);
        }
    }

    // =====================================================================
    //  Page open (modes 2 and 7)
    // =====================================================================

    private void openPage(char[] xml) {
        // The StyleParser is built only for its side effects and is not kept. extra must be an
        // HtmlParser here, which holds for modes 2 and 7.
        new StyleParser(xml, (HtmlParser) extra);
    }

    // =====================================================================
    //  Menu construction (mode 8)
    // =====================================================================

    private static void showMenu(char[] xml) {
        if (xml == null) return;
        CompositeElement[] items = null;

        // Only the first opening "nd" tag is used; the loop stops after handling it.
        MarkupReader reader = new MarkupReader(xml);
        XmlNode node = null;
        reader.next();
        int itemType = 0;

        while (reader.type != MarkupReader.TYPE_NONE) {
            if (reader.type != MarkupReader.TYPE_TAG_OPEN) { reader.next(); continue; }
            if (!"nd".equals(reader.text)) { reader.next(); continue; }

            node = XmlNode.parse(reader);
            // A node without children returns without posting anything, unlike a missing "nd" tag,
            // which posts a null item array.
            if (node.children == null) return;

            items = MessageBar.createArray(node.children.length);

            for (int i = 0; i < node.children.length; i++) {
                // Children with a null type leave their slot null. An unparsable type keeps the
                // previous child's value, so the types "1" and "x" both produce label pairs.
                if (node.children[i].type != null) {
                    try { itemType = Integer.parseInt(node.children[i].type); }
                    catch (Exception e) { /* keep previous value */ }

                    switch (itemType) {
                        case 0:
                            items[i] = MessageBar.createLabel(node.children[i].value);
                            break;
                        case 1:
                        case 2:
                            items[i] = MessageBar.createLabelPair(
                                    node.children[i].data2, node.children[i].value);
                            break;
                    }
                    // Each typed item links to the child's id under codes 3/305.
                    MessageBar.setItem(items[i], 3, 305, node.children[i].id);
                }
            }

            if (node.data1 != null) {
                // data1 is read as seconds: "5" sets a frame delay of 5000.
                try { MessageBar.setFrameDelay(Integer.parseInt(node.data1) * 1000); }
                catch (Exception e) { /* keep default */ }
            }

            break;
        }

        // items is still null if no "nd" tag was found.
        InputEvent evt = new InputEvent();
        evt.type = 8; evt.code = 802; evt.data = items;
        App.CommandQueue.getInstance().post(evt);
    }

    // =====================================================================
    //  Config bootstrap (mode 4)
    // =====================================================================

    /**
     * Requests the ad menu, then reads the server's login response into the
     * settings and returns the search-engine request, if any.
     */
    private DownloadTask loadConfig(char[] xml) {
        // request the ad menu
        String launchUrl = "http://wap.portal.example/wapredirect/apstat.jsp";
        // The ad request body follows the login body but carries <k>ad</k> and a usenet element
        // chosen by isDevice.
        StringBuffer launchXml = new StringBuffer();
        launchXml.append("<c>");
        launchXml.append(App.d.buildRequestXml());
        launchXml.append("<k>ad</k>");
        launchXml.append("<usenet>");
        launchXml.append(ConnectionManager.getInstance().isDevice ? "UseWap" : "UseNet");
        launchXml.append("</usenet>");
        launchXml.append("</c>");

        byte[] body = null;
        try { body = launchXml.toString().getBytes("UTF-8"); } catch (Exception e) { body = null; }

        if (body != null) {
            // The ad menu is fetched on its own mode-8 thread, independent of the parsing below.
            DownloadTask adRequest = ConnectionManager.getInstance().post(launchUrl, body, 2000, 1);
            if (adRequest != null) {
                LoginTask fetch = new LoginTask(adRequest, 8, null);
                fetch.start();
            }
        }

        // parse the server's login response
        if (xml == null) return null;

        DownloadTask searchRequest = null;
        boolean resolved = false;

        MarkupReader reader = new MarkupReader(xml);
        reader.next();

        while (reader.type != MarkupReader.TYPE_NONE) {
            if (reader.type == MarkupReader.TYPE_TAG_OPEN) {
                // A "k" tag must be followed by the text "login"; otherwise parsing stops and the
                // search request found so far is returned.
                if ("k".equals(reader.text)) {
                    reader.next();
                    if (reader.type != MarkupReader.TYPE_TEXT || !"login".equals(reader.text)) return searchRequest;
                } else if ("nd".equals(reader.text)) {
                    XmlNode node = XmlNode.parse(reader);
                    if (node.type != null) {
                        // A user node sets the credentials and the session id and marks the
                        // response as resolved, so settings are saved.
                        if ("user".equals(node.type)) {
                            App.d.username = node.id;
                            App.d.password = node.value;
                            App.d.sessionId = node.data2;
                            resolved = true;
                        } else if ("servers".equals(node.type)) {
                            // Each non-null child's id is added as a server URL. A servers node
                            // without children does not count as resolved.
                            if (node.children != null) {
                                for (int i = 0; i < node.children.length; i++) {
                                    if (node.children[i] != null)
                                        App.d.addUrl(node.children[i].id, false);
                                }
                                resolved = true;
                            }
                        } else if ("mds".equals(node.type)) {
                            // The event is created in every case, but it gets a type and is posted
                            // only when data1 is present.
                            InputEvent evt = new InputEvent();
                            if (node.data1 != null) {
                                evt.type = 2; evt.code = 205;
                                evt.data = ConnectionManager.getInstance().load(node.data1, 5000, 1);
                            }
                            // With children, the event data becomes [request, trimmed data2, keys,
                            // urls, versions]; without them it is just the request.
                            if (node.data1 != null && node.children != null) {
                                Object[] payload = new Object[5];
                                payload[0] = evt.data;
                                int[] versions = new int[node.children.length];
                                String[] keys = new String[node.children.length];
                                String[] urls = new String[node.children.length];
                                App.d.midletVersion = node.value;
                                payload[1] = node.data2.trim();
                                for (int i = 0; i < node.children.length; i++) {
                                    if (node.children[i] != null) {
                                        // A version that cannot be parsed stays 0.
                                        try { versions[i] = Integer.parseInt(node.children[i].data1); }
                                        catch (Exception e) { /* keep 0 */ }
                                        keys[i] = node.children[i].id;
                                        urls[i] = node.children[i].data2;
                                    }
                                }
                                payload[2] = keys;
                                payload[3] = urls;
                                payload[4] = versions;
                                evt.data = payload;
                            }
                            if (node.data1 != null)
                                App.CommandQueue.getInstance().post(evt);
                        } else if ("le".equals(node.type)) {
                            // layoutVersion changes only for a non-empty value.
                            if (node.value != null && node.value.length() > 0) {
                                App.d.layoutVersion = node.value;
                                resolved = true;
                            }
                        } else if (!"stat".equals(node.type) && !"exception".equals(node.type)) {
                            if ("sear-engs".equals(node.type)) {
                                if (node.children != null) {
                                    // The arrays are sized to the child count; null children leave
                                    // null names and URLs and icon 0.
                                    App.d.searchEngineVersion = node.value;
                                    App.d.searchEngineNames = new String[node.children.length];
                                    App.d.searchEngineUrls = new String[node.children.length];
                                    App.d.searchEngineIcons = new int[node.children.length];
                                    for (int i = 0; i < node.children.length; i++) {
                                        if (node.children[i] != null) {
                                            App.d.searchEngineNames[i] = node.children[i].value;
                                            App.d.searchEngineUrls[i] = node.children[i].id;
                                            try { App.d.searchEngineIcons[i] = Integer.parseInt(node.children[i].data1); }
                                            catch (Exception e) { /* keep 0 */ }
                                        }
                                    }
                                }
                                // If several sear-engs nodes appear, the last request started
                                // replaces the earlier ones.
                                if (node.data1 != null)
                                    searchRequest = ConnectionManager.getInstance().load(node.data1, 1000, 1);
                            } else if ("help".equals(node.type)) {
                                if (node.children == null) continue;
                                for (int i = 0; i < node.children.length; i++) {
                                    if (node.children[i] != null) {
                                        // Help children are matched by type to the about,
                                        // shortcuts and help URLs; other types are ignored.
                                        if ("abouturl".equals(node.children[i].type))
                                            App.d.aboutUrl = node.children[i].id;
                                        else if ("shcuturl".equals(node.children[i].type))
                                            App.d.shortcutsUrl = node.children[i].id;
                                        else if ("lineurl".equals(node.children[i].type))
                                            App.d.helpUrl = node.children[i].id;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (reader.type == MarkupReader.TYPE_TAG_CLOSE && "c".equals(reader.text)) {
                // The closing "c" tag ends parsing even if more markup follows.
                break;
            }
            reader.next();
        }

        // Settings are saved only if a user node, a servers node with children or a non-empty le
        // node was seen.
        if (!resolved) return searchRequest;

        // persist updated user info
        String key = UrlEncoder.recordName("XAuser");
        Request saveRequest = Request.forRecord(key);
        if (saveRequest == null) return searchRequest;

        saveRequest.setCallback(new SaveSettingsTask(this, saveRequest, key));
        TaskQueue.getInstance().submit(saveRequest);
        // run() mode 4 waits on this request and stores its content as the search-engine image.
        return searchRequest;
    }
}
