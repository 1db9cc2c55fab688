/*
 * Keeps the browser's current FormScreen and a PageStack of earlier pages, and turns type-3
 * command events from handleInput into page loads, error pages, option menus or further events
 * posted to App.CommandQueue. Loads run through a LoginTask held in currentLoader. tick() lays the
 * page out again when needsRedraw is set, sizes the scroll bar, and drives the GaugeBar from the
 * loader response's state, closing it when there is no response or the state is -1 or 6. paint()
 * draws the page, or a splash image until the first page opens, and then the gauge on top. Keys
 * and pointer presses reach the page only while interactive is set, and requestFocus changes that
 * flag only after setEnabled(true). prepare() creates the stack that navigation and showCommands
 * read, so it has to run first.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Browser viewport: shows the current FormScreen page, its scroll bar and
 * the loading progress gauge, and posts the soft commands.
 */
public final class BrowserScreen implements ComponentListener, Component, PointerListener {
	/**
	 * fontStyle, textColor and highlightColor are passed to the loading gauge when tick() creates
	 * it, and highlightColor also colours the gauge's state labels.
	 */
	public static int fontStyle = 1;
	public static int textColor = 0;
	/**
	 * Fills the whole viewport in paint() before the page is drawn.
	 */
	private static int backgroundColor = 0xFFFFFF;	
	public static int highlightColor = 0xFFFFFF;		
	/**
	 * Drawn by paint() as a one-pixel line along the top edge of the viewport.
	 */
	public static int accentColor = 0xBBC7BB;		
	public static int dividerColor = 0xb8b8b8;
	public static int shadowColor = 0x5076A5;	
	
	private PageStack pageStack;
	private FormScreen currentPage;
	private ColorBar scrollBar;
	/** loading progress gauge drawn over the page */
	private GaugeBar loadingDialog;
	/** current network load */
	private LoginTask currentLoader;
	
	/**
	 * active is set only by setEnabled. While it is false, paint() draws nothing, requestFocus
	 * refuses, and tick() does not post the cancel commands. interactive is set by requestFocus:
	 * it gates keys and pointer dispatch and picks page mode 1 or 0.
	 */
	private boolean active;
	private boolean interactive;
	/** -1 when the current page goes to the stack on the next navigation */
	private int pendingAction;
	/** page will be laid out again on the next update */
	private boolean needsRedraw;
	/** page is painted instead of the splash image */
	private boolean showingPage;
	/**
	 * Loaded on demand from /init.png while no page is shown, and dropped by tick() once
	 * showingPage is true.
	 */
	private Image backgroundImage;
	private int originX, originY;
	/**
	 * The page is laid out 4 pixels narrower than viewWidth, which leaves the right-hand column
	 * for the scroll bar.
	 */
	private int viewWidth, viewHeight;
	/**
	 * Flipped by command 308. While set, the status bar height is taken off the pointer hit area,
	 * and a press posts the 805 mode event again.
	 */
	private boolean fullScreen;
	private int progressX, progressY;
	
	/**
	 * Stores the gauge position that refreshProgress applies. The x argument is not used. A gauge
	 * that tick() creates later picks the position up, so it is only reapplied here when a gauge
	 * already exists.
	 */
	public void setProgressPosition(int x, int y)
	{
		progressX = 0;
		progressY = y;
		if(loadingDialog == null)
      return;
    refreshProgress();
	}		

	/**
	 * Creates the page stack.
	 */
	public final void prepare() {
		pageStack = new PageStack(this, null);
	}

	/**
	 * Ignores and returns false for anything but type-3 events, and returns true for every type-3
	 * code, known or not. Several cases clear the passed event, give it a new type and code and
	 * post it again, so callers should not reuse it afterwards.
	 */
	public final boolean handleInput(InputEvent event)
	{
		if (event.type != 3)
			return false;
		switch (event.code) {
			
			// Posts form data. data must be Object[2] {url, body}, otherwise the event is just
			// cleared. The body is encoded with the charset header of the current response, UTF-8
			// when there is none, and the platform default if that charset is unsupported.
			case 322:
				Object loginParams[];
				if((loginParams = (Object[])event.data) == null || loginParams.length != 2)
				{
					event.clear();
					break;
				}
				String postUrl = (String)loginParams[0];
				String postData = (String)loginParams[1];
				DownloadTask postTask = null;
				if(currentLoader != null)
					postTask = currentLoader.getResponse();
				String charsetName = null;
				if(postTask != null)
					charsetName = postTask.getHeader("charset");
	            byte bytes[];
				try
				{
					bytes = postData.getBytes(charsetName == null ? "UTF-8" : charsetName);
	            }
				catch(UnsupportedEncodingException ex)
				{
					bytes = postData.getBytes();
	            }
				// The posted request is wrapped in a new LoginTask that replaces currentLoader.
				// forResponse may return null, and then nothing starts.
				currentLoader = LoginTask.forResponse(ConnectionManager.getInstance().post(postUrl, bytes, 3000, 1), false);
				if(currentLoader != null)
					currentLoader.start();
				break;				
			// Posts the same event again as type 10, code 3, with data 2.
			case 310:
				event.clear();
				event.type = 10;
				event.code = 3;
				event.data = new Integer(2);
				App.CommandQueue.getInstance().post(event);
				break;
				
			// The three open codes differ only in flags. 305 loads at once and skips the load when
			// the url is the current page. 323 and 304 add the 500 ms delay, and 323 also passes
			// noBase to the loader.
			case 305: // открыть документ
				openUrl((String)event.data, event, false, true, false);
				break;

			case 323: // открыть документ без базы
				openUrl((String)event.data, event, true, true, true);
				break;
							
			case 304: // открыть ссылку
				openUrl((String)event.data, event, true, true, false);
				break;
				
				
			
			case 307: // Поиск
				// Opens the entered text only when the prompt is confirmed and gives a result.
				if(UrlEncoder.promptSearch() && UrlEncoder.result != null)
					openUrl(UrlEncoder.result, event, false, true, false);
				break;

			case 309: // forwards the event to the element, then resets the commands
				// data[0] is the target CompositeElement and data[2] an int[] {type, code}. The
				// event keeps its cleared data when it is handed on.
				Object forwardData[] = (Object[])event.data;
				event.clear();
				int forwardedEvent[] = (int[])forwardData[2];
				event.type = forwardedEvent[0];
				event.code = forwardedEvent[1];
				((CompositeElement)forwardData[0]).onMessage(event);
				showCommands(false);
				break;
				
			case 306: // Обновить
				// Drops the cached copy of the current page first, so the reload cannot be served
				// from cache.
				if(currentPage != null)
				{
					ConnectionManager.getInstance().removeCached(currentPage.storeKey, true);
				}
				// With a live response, the same request is started and queued again, which
				// repeats a POST as well. Otherwise the current key is reloaded with withCache
				// false, so the same-page check is skipped. A null key falls back to the default
				// page in openUrl.
				if(currentLoader != null && currentLoader.getResponse() != null)
				{
					DownloadTask responseForPost = currentLoader.getResponse();
					ConnectionManager cm = ConnectionManager.getInstance();
          ConnectionManager.startRequest(responseForPost);
          cm.addRequest(responseForPost);
					currentLoader.start();
				} else
				{
					openUrl(currentPage != null ? currentPage.storeKey : null, event, false, false, false);
				}
				break;
			
      case 308: // перекл полный экран
        // All four events are posted in one batch: this event reused as type 1, code 102 with data
        // 2; a taskbar event, 804 when leaving full screen or 806 when entering it; a layout event
        // at priority -20; and a type 10, code 6 event. fullScreen flips before they are posted.
        event.clear();
        event.type = 1;
        event.code = 102;
        InputEvent taskbar = new InputEvent();
        taskbar.type = 8;
        if(fullScreen)
        {
          taskbar.code = 804;
          fullScreen = false;
        } else
        {
          taskbar.code = 806;
          fullScreen = true;
        }
        InputEvent layout = new InputEvent();
        layout.type = 10;
        layout.code = 9;
        layout.priority = -20;
        event.data = new Integer(2);
        InputEvent click = new InputEvent();
        click.type = 10;
        click.code = 6;
        click.data = new Integer(2);
        App.CommandQueue.getInstance().postAll(new InputEvent[] {
                event, taskbar, layout, click
            });
        break;	
				
				
			case 318: // Ошибки
				if(event.data == null){
					event.clear();
					break;
				}
				String loadingErrorUrl = "";
				// data[0] selects the message. Values outside 1..4 give a menu with no entries,
				// and the url stays "" when there is no loader or it has no response.
				int errorType = ((int[])event.data)[0];
				// Each known type fills the menu with text lines and one browse-mode TextItem3
				// whose target is loadingErrorUrl. trimChildren runs on the menu and then on the
				// page, after they are filled.
				FormScreen errorPage = FormScreen.create();
				Container errorMenu = GridMenu.createDefault();
				
				if(currentLoader != null && currentLoader.getResponse() != null)
					loadingErrorUrl = currentLoader.getResponse().getUrl();
				switch(errorType)
				{
				case 1:
					errorMenu.addChild(BlockListView.create("Это может быть связано с:"));
					errorMenu.addChild(BlockListView.createEmpty());
					errorMenu.addChild(BlockListView.create("1.Таймаут сети"));
					errorMenu.addChild(BlockListView.createEmpty());
					errorMenu.addChild(BlockListView.create("2.Ошибка передачи данных"));
					errorMenu.addChild(BlockListView.createEmpty());
					
					errorMenu.addChild(BlockListView.create("3.Ошибка точки доступа"));
					
					errorMenu.addChild(BlockListView.createEmpty());
					errorMenu.addChild(BlockListView.create("Можете попробовать"));			    
					
					TextItem3 but8 = TextItem3.create("Обновление", loadingErrorUrl);
					errorMenu.addChild(but8);
					but8.setBrowseMode();
					errorMenu.addChild(BlockListView.create("или  Выход."));
					break;

				case 2:
					errorMenu.addChild(BlockListView.create("Можете попробовать:"));
					TextItem3 but6 = TextItem3.create("Обновление", loadingErrorUrl);
					errorMenu.addChild(but6);
					but6.setBrowseMode();
					errorMenu.addChild(BlockListView.create("Повтор.операция"));
					break;

				case 3:
					errorMenu.addChild(BlockListView.create("Не удалось:"));
					errorMenu.addChild(BlockListView.createEmpty());
					errorMenu.addChild(BlockListView.create("Временно не можете использовать"));
					TextItem3 but5 = TextItem3.create("Повтор.инициализация", loadingErrorUrl);
					errorMenu.addChild(but5);
					but5.setBrowseMode();
					break;

				case 4: // Нет памяти
					errorMenu.addChild(BlockListView.create("Не удаётся:"));
					errorMenu.addChild(BlockListView.create("Мало памяти"));
					errorMenu.addChild(BlockListView.createEmpty());
					errorMenu.addChild(BlockListView.create("Затем"));
					TextItem3 but7 = TextItem3.create("Обновление", loadingErrorUrl);
					errorMenu.addChild(but7);
					but7.setBrowseMode();
					errorMenu.addChild(BlockListView.create("Повтор.операция"));
					break;
				}
				
				errorMenu.trimChildren();
				errorPage.addChild(errorMenu);
				errorPage.trimChildren();
				
				// Opened with noBase false, so a current page is pushed when pendingAction is -1.
				// Setting 1 afterwards keeps the error page itself off the stack at the next
				// navigation.
				if(openPage(errorPage, event, false))
					pendingAction = 1;
				
				break;

			case 311: // Открыть страницу
				// data is Object[] {FormScreen, String}. The text "1" means noBase: the current
				// page is saved but not pushed. A null page makes openPage return false, and then
				// nothing is posted.
				FormScreen popup = (FormScreen)((Object[])event.data)[0];
				String popupArguments = (String)((Object[])event.data)[1];
				boolean noBase = popupArguments.equals("1");
				if(openPage(popup, event, noBase))
				{
					// -1 makes this page go onto the stack at the next navigation. The event is
					// then reused as type 4, code 407 carrying the page's key and label.
					pendingAction = -1;
					event.type = 4;
					event.code = 407;
					event.data = new String[] {
							popup.storeKey, popup.label
					};
					App.CommandQueue.getInstance().post(event);								
				}
				break;
				
			case 315:
				// Before any page has been shown this falls through and opens the page as 313
				// does. After that the event is only cleared.
				if(showingPage) {
					event.clear();
					break;
				}
				
			case 313: // Открыть страницу
				// Same data layout as 311, but pendingAction becomes 1, so the page is not stacked
				// at the next navigation, and no 407 event is posted.
				FormScreen nextPage = (FormScreen)((Object[])event.data)[0];
				String args = (String)((Object[])event.data)[1];
				boolean noSave = args.equals("1");
				if(openPage(nextPage, event, noSave)) {
					pendingAction = 1;
				}
				break;
						
			case 312: // меню опций: свои пункты, затем пункты страницы
				if(event.data == null){
					event.clear();
					break;
				}
				LayoutWidget pageItems[] = (LayoutWidget[])event.data;
				
        // The two own groups hold submenus. Each item's second and third arguments are a type and
        // code pair, matching this handler's own codes: 3/319 address prompt, 3/307 search, 3/306
        // refresh, 3/301 bookmark and 3/308 full screen.
        OptionItem addressItems[] = GroupItem.createArray(2);    
        
        addressItems[0] = GroupItem.createItem("Открыть", 0, 0, null, false);    
        addressItems[1] = GroupItem.createItem("Навигация", 0, 0, null, false);         

        OptionItem openMenus[] = GroupItem.createArray(4);
        openMenus[0] = GroupItem.createItem("Веб-сайт", 3, 319, null, false);
        openMenus[1] = GroupItem.createItem("Закладки", 4, 402, null, false);
        openMenus[2] = GroupItem.createItem("Поиск", 3, 307, null, false);
        openMenus[3] = GroupItem.createItem("История", 4, 403, null, false);

        OptionItem navMenus[] = GroupItem.createArray(4);        
        // The last argument is true when App.d.helpUrl is null, and for the bookmark entry
        // when there is no page or key.
        navMenus[0] = GroupItem.createItemWithFlags("Обновление", 3, 306, null, false, App.d.helpUrl == null);
        navMenus[1] = GroupItem.createItemWithFlags("Закладки", 3, 301, null, false, currentPage == null || currentPage.storeKey == null);
        navMenus[2] = GroupItem.createItem("Трафик", 9, 913, null, false); 
        navMenus[3] = GroupItem.createItem("Перекл.полный экран", 3, 308, null, false);
        GroupItem.attachChildren(addressItems[0], openMenus);
        GroupItem.attachChildren(addressItems[1], navMenus);             
        
        // Own groups come first, then the page items. With 3 page items menuItems holds 5, the page
        // items at 2..4.
        OptionItem menuItems[] = GroupItem.createArray(addressItems.length + pageItems.length);
        System.arraycopy(addressItems, 0, menuItems, 0, addressItems.length);
        System.arraycopy(pageItems, 0, menuItems, addressItems.length, pageItems.length);
        // The reused event carries the merged array as type 6, code 602.
        event.clear();
        event.type = 6;
        event.code = 602;
        event.data = menuItems;
        App.CommandQueue.getInstance().post(event);	
				break;		
				
			case 314:
				if(event.data == null){
					event.clear();
					break;
				}
				// The text form of data is parsed as an int, so non-numeric data throws
				// NumberFormatException.
				PageStack.keepLast(pageStack, Integer.parseInt(event.data.toString()));
				
				break;

			case 303: // загрузить полученный ответ
				if(event.data != null)
				{
					// The running load is discarded and its gauge closed before the received task
					// gets its own loader.
					stopLoading();
					currentLoader = LoginTask.forResponse((DownloadTask)event.data, false);
					if(currentLoader != null)
						currentLoader.start();					
				}
				break;

			case 302: // отмена загрузки
				stopLoading();
				// With no loader, the next tick() closes the gauge.
				currentLoader = null;
				break;

			case 317: // Вернуться обратно
				// The in-flight response is discarded first. If a page was stacked, the current
				// page is saved and the popped one becomes current, marked for layout, and set to
				// go back on the stack at the next navigation.
				DownloadTask backTask = null;
				if(currentLoader != null)
					backTask = currentLoader.getResponse();
				if(backTask != null)
					ConnectionManager.getInstance().discard(backTask);
				FormScreen poppedPage;
				if((poppedPage = PageStack.pop(pageStack)) != null)
				{
					if(currentPage != null)
						currentPage.saveAll(true, null);
					currentPage = poppedPage;

						pendingAction = -1;
					currentPage.close();
					currentLoader = null;
					needsRedraw = true;
				}
				// Either closes the gauge, which also resets the commands, or, at the bottom of
				// the stack, resets the commands so the right one becomes Exit or Switch.
				if(loadingDialog != null) // in loading dialog
					dismissLoading(true);
				else if(PageStack.size(pageStack) == 0) // at top
					showCommands(false);
				event.clear();
				break;

			case 316: // закрыть загрузку
				dismissLoading(true);
				break;

			case 319: // Веб-сайт
				// Prompts with a preset prefix and opens the result only when the prompt is
				// confirmed.
				if(UrlEncoder.prompt("URL", "http://wap.", 256, 4)
						&& UrlEncoder.result != null)
					openUrl(UrlEncoder.result, event, false, true, false);
				break;

			case -100:
				showCommands(false);
				break;
								
			case 301: // Добавить закладку
				// Does nothing without a page or key. The same condition sets the flag on the
				// bookmark entry in the 312 menu.
				if(currentPage != null && currentPage.storeKey != null)
				{
          // Posted as type 4, code 406 with {key, label}.
          String data[] = {
          		currentPage.storeKey,
          		currentPage.label
          };
          InputEvent msg = new InputEvent();
          msg.type = 4;
          msg.code = 406;
          msg.data = data;
          App.CommandQueue.getInstance().post(msg);
				}
				break;
				
			case 320:
				// Codes 320 and 321 only switch the startup screen's focus off and on.
				App.d.canvas.startupScreen.requestFocus(false);
				break;

			case 321:
				App.d.canvas.startupScreen.requestFocus(true);
				break;

		}
		return true;
	}

	/**
	 * Navigate to {@code url}.<br>
	 * {@code clickOrSms} delays the request by 500 ms.<br>
	 * {@code withCache} skips the request when {@code url} is the current page.<br>
	 * {@code noBase} is passed on to the new loader.
	 */
	private void openUrl(String url, InputEvent event, boolean clickOrSms, boolean withCache, boolean noBase) {
		// A null url falls back to the entry that urlIndex selects in the configured url list.
		if(url == null)
			url = App.d.urls[App.d.urlIndex]; // default page
		// no action on click to the same page
		if(withCache && currentPage != null && UrlEncoder.normalizeUrl(url).equals(UrlEncoder.normalizeUrl(currentPage.storeKey)))
			return;
		DownloadTask currentTask = null;
		if(currentLoader != null)
			currentTask = currentLoader.getResponse();
		ConnectionManager connectionManager = ConnectionManager.getInstance();
		// A load already running for the same normalized url is left alone. Note that here only
		// the new url is normalized, and the task's own url is compared as it is.
		if(currentTask != null && UrlEncoder.normalizeUrl(url).equals(currentTask.getUrl()))
			return;
		// The current load is stopped before the scheme checks, so even hand-offs to an external
		// handler cancel it.
		stopLoading();
		// Prefixes are tested in this order: browser, update, wtai, tel, sms. Each hands the url
		// off and returns without creating a loader.
		if(url.startsWith("browser"))
		{
			UrlEncoder.openExternal("http://" + UrlEncoder.normalizeUrl(url));
			return;
		}
		if(url.startsWith("update"))
		{
			UrlEncoder.openExternal("http://" + UrlEncoder.normalizeUrl(url));
			event.clear();
			event.type = 9;
			event.code = 904;
			App.CommandQueue.getInstance().post(event);
			return;
		}
		if(url.startsWith("wtai")) // wtai://wp/mc;nnnnnnnn
		{
			int k;
			if((k = url.indexOf(';')) >= 0)
				UrlEncoder.openExternal("tel:" + url.substring(k + 1));
			return;
		}
		if(url.startsWith("tel"))
		{
			UrlEncoder.openExternal("tel:" + UrlEncoder.normalizeUrl(url));
			return;
		}
		if(url.startsWith("sms"))
		{
			// For a normalized "123?body=hi" the address is "123" and the body is "hi", taken
			// after the first '=' anywhere in the url. Without a '?' nothing is sent. If encoding
			// fails, the body stays unencoded.
			url = UrlEncoder.normalizeUrl(url);
			int k;
			if((k = url.indexOf("?")) < 0)
				return;
			String address = url.substring(0, k);
			String body = null;
			if((k = url.indexOf("=")) > -1)
				body = url.substring(k+1);
			String charsetName = null;
			if(currentTask != null)
				charsetName = currentTask.getHeader("charset");
			try
			{
				body = UrlEncoder.encode(body, charsetName == null ? "UTF-8" : charsetName);
			} catch(UnsupportedEncodingException ex)
			{
			}
			// The message is posted as type 4, code 405 with {null, address, body}.
			event.clear();
			event.type = 4;
			event.code = 405;
			event.data = new String[] {
					null, address, body
			};
			App.CommandQueue.getInstance().post(event);
			return;
		}
		FormScreen found = null;
		// A page already on the stack is taken off it and shown again without a network load.
		// pendingAction becomes -1 only after openPage, so openPage still sees the previous value.
		if((found = PageStack.removeByUrl(pageStack, url)) != null)
		{
			found.close();
			currentLoader = null;
			openPage(found, event, false);
			pendingAction = -1;
			return;
		}
		// "login" urls get a login task. Other urls are loaded through the connection manager,
		// with a 500 ms delay when clickOrSms is set. If no loader results, the old load is
		// already stopped and nothing replaces it.
		if(url.startsWith("login")) {
			currentLoader = LoginTask.forLogin(url, clickOrSms, noBase);
		} else {
			currentLoader = LoginTask.forResponse(connectionManager.loadWithTimeout(url, 3000, 1, clickOrSms ? 500 : 0), noBase);
		}
		if(currentLoader == null)
		{
			return;
		}
		currentLoader.start();
	}

	/**
	 * Hides the loading gauge and restores the soft commands.
	 */
	private void dismissLoading(boolean cancelTimers) {
    // tick() calls this on every frame with no running load, so it returns at once when no gauge
    // is open.
    if(loadingDialog == null) { // loading not active
			return;
		}

    // Posts type 10, code 11 at priority 30, the same event openPage sends when another screen is
    // stacked.
    InputEvent event = new InputEvent();
    event.type = 10;
    event.priority = 30;
    event.code = 11;
    App.CommandQueue.getInstance().post(event);

		loadingDialog =null;

    // Gives the startup screen its focus back, which tick() takes away when the gauge first opens,
    // but only when this is the only screen on the canvas stack.
    if(!App.d.canvas.startupScreen.isVisible() && App.d.canvas.stack.length == 1) {
      App.d.canvas.startupScreen.requestFocus(true);
    }

		// reset current task
		if(currentLoader != null && currentLoader.getResponse() != null) {
			// State -1 makes the next tick() treat the response as finished, so the gauge is not
			// rebuilt for it.
			currentLoader.getResponse().setState(-1);
		}

		// update commands
    showCommands(false);
  }

	/**
	 * Abort current loading task
	 */
	private void stopLoading() {
		if(currentLoader == null) // no task
			return;
		DownloadTask response;
		// Nothing is discarded when the loader has no response yet.
		if((response = currentLoader.getResponse()) == null)
			return;
		ConnectionManager.getInstance().discard(response);
		// tick() treats state 6 as cancelled. If a gauge is open, dismissLoading then overwrites
		// it with -1, and tick() closes on either value.
		response.setState(6);
		// close dialog
		dismissLoading(true);
	}

	/**
	 * Returns false only for a null page, otherwise true. When it returns true the page becomes
	 * current, is marked for layout, and the splash image is replaced for good.
	 */
	private boolean openPage(FormScreen page, InputEvent event, boolean noBase) {
		
		if(page == null)
			return false;
		
		    // While another screen is on the canvas stack, the passed event is reused as the type
		    // 10, code 11 event that dismissLoading also posts.
		    if ( App.d.canvas.stack.length > 1 )
		      {
		      	event.clear();      
                        event.type = 10;
                        event.priority = 30;
                        event.code = 11;
                        App.CommandQueue.getInstance().post(event);  
		       }
		
		if(noBase && currentPage != null)
			currentPage.saveAll(true, null);
		
		if(!noBase)
		{
			// Stacking happens only when pendingAction is -1. If the new page has the same
			// normalized key as the current one, the current page is saved instead, so a reload
			// does not add a duplicate entry.
			if(pendingAction == -1 && currentPage != null) // store page to internal stack
			{
				if(UrlEncoder.normalizeUrl(currentPage.storeKey).equals(UrlEncoder.normalizeUrl(page.storeKey))) {
					currentPage.saveAll(true, null);
					
				} else {
					PageStack.push(pageStack, currentPage);
					
				}
			}
		}
		if(currentPage != null)
			currentPage.commit(UrlEncoder.normalizeUrl(page.storeKey));

		currentPage = page;
		needsRedraw = true; // lay out the page again
		showingPage = true;
		
		return true;
	}

	public final void update() {
		
	}

	/**
	 * Clear and resets commands according to current state.
	 */
	private void showCommands(boolean isLoading) {
		
		 // Runs only while this is the only screen on the canvas stack. With the gauge open and
		 // isLoading false, no commands are built and nothing is posted.
		 if ( App.d.canvas.stack.length != 1 ) return;
						
	     MediaScreen leftCmd = null, rightCmd = null;
		// While loading, the left command is blank and the right one, Cancel, posts 3/302, the
		// cancel-load case of handleInput.
		if(isLoading) { // cancel
			leftCmd = (MediaScreen)MessageBar.createLabel("");
			MessageBar.setItem(leftCmd, 0, 0, null);
			rightCmd = (MediaScreen)MessageBar.createLabel("Отмена");
			MessageBar.setItem(rightCmd, 3, 302, null);
		} else if(loadingDialog == null) {
			// Options posts 10/10. The right command is Back (3/317) when pages are stacked,
			// otherwise Switch (2/201) when more than one name exists, or Exit (9/912).
			leftCmd = (MediaScreen)MessageBar.createLabel("Опции");
			MessageBar.setItem(leftCmd, 10, 10, null);
			if ( PageStack.size(pageStack) > 0 ){ // has previous pages
				rightCmd = (MediaScreen)MessageBar.createLabel("Назад");
				MessageBar.setItem(rightCmd, 3, 317, null);
			} else { // top page
				 boolean moreNames = ImageListView.getNameCount() > 1;
			      rightCmd = (MediaScreen)MessageBar.createLabel(moreNames ? "Перекл." : "Выход");
			      MessageBar.setItem(rightCmd, moreNames ? 2 : 9, moreNames ? 201 : 912, null);
			}
		}
		
		 if(leftCmd != null && rightCmd != null)
		    {
		      // The commands go out at priority -20 and the mode event at priority 20, with 803
		      // while loading and 805 otherwise.
		      InputEvent commands = new InputEvent();
		      commands.type = 8;
		      commands.code = 801;
		      commands.data = new Object[] {
		              leftCmd, rightCmd
		          };
		      commands.priority = -20;
		      InputEvent mode = new InputEvent();
		      mode.type = 8;		      
		      mode.priority = 20;
		      
		      if(isLoading) {
		    	  mode.code = 803;
		      } else {
		    	  mode.code = 805;
		      }		      
		     
		      App.CommandQueue.getInstance().postAll(new InputEvent[] {
		              commands, mode
		          });
		    }		
	}

	/**
	 * Maps the numeric keys to navigation codes.
	 * @return false for keys that do nothing
	 */
	private static boolean translateKey(KeyState key) {
		// Rewrites the value in place: 2, 4, 6, 8 and 5 become -1, -3, -4, -2 and -5. Keys -7, -6,
		// #, * and 0 are refused. Any other value passes through unchanged, so callers that need
		// the raw key must restore it.
		switch (key.getValue()) {

      case -7:
      case -6:
      case Canvas.KEY_POUND:
      case Canvas.KEY_STAR:
      case Canvas.KEY_NUM0:
        return false;

      case Canvas.KEY_NUM2:
	    key.setValue(-1);
	    break;
	    
      case Canvas.KEY_NUM4:
	    key.setValue(-3);
	    break;
	    
      case Canvas.KEY_NUM6:
	    key.setValue(-4);
	    break; 
	    
      case Canvas.KEY_NUM8:
	    key.setValue(-2);
	    break;
	    
      case Canvas.KEY_NUM5:
	    key.setValue(-5);
	    break;
	    
      default:
        break;
		}
		return true;
	}

	// hotkeys

    public final void handleKeys(KeyState key)
    {
        key.dispatch(this, 3);
    }

	public final void onKeyPressed(KeyState key)
	{
		if(!interactive)
		{
			return;
		}
		// Kept because translateKey rewrites the key before the page sees it. The value is
		// restored afterwards for the scroll switch.
		int keyValue = key.getValue();
		if(!translateKey(key))
			return;
		InputEvent event = null;
		if(currentPage != null)
		{
			currentPage.dispatchKey(key);
			event = currentPage.getMessage();
		}
		key.setValue(keyValue);
		// With a page open, scrolling happens only when the page answers with a message of code
		// 117. Without a page every accepted key falls through to scrolling.
		if(event == null && currentPage != null)
			return;
		if(event != null && event.code != 117 && currentPage != null)
			return;
		// Switches on the restored raw value, so both the numeric keys 2 and 8 and the direction
		// values -1 and -2 scroll. Up posts 10/4 and down posts 10/5, each with data 2.
		switch (key.getValue())
		{			
		default:
			break;

		case -1:
		case Canvas.KEY_NUM2:
			InputEvent scrollUp = new InputEvent();
			scrollUp.type = 10;
			scrollUp.code = 4;
			scrollUp.data = new Integer(2);
			App.CommandQueue.getInstance().post(scrollUp);
			return;

		case Canvas.KEY_NUM8:
		case -2:
			InputEvent scrollDown = new InputEvent();
			scrollDown.type = 10;
			scrollDown.code = 5;
			scrollDown.data = new Integer(2);
			App.CommandQueue.getInstance().post(scrollDown);
			break;
		}
	}

	public final void onKeyReleased(KeyState key)
	{
		if(!interactive || currentPage == null)
			return;
		if(!translateKey(key))
			return;
		// The select value -5, which includes a translated 5, is held back from the page while the
		// gauge is up. Keys reach the page still translated.
		if(loadingDialog != null && key.getValue() == -5)
			return;
		currentPage.dispatchKeyRelease(key);
	}

	public final void onKeyHeld(KeyState key) {
		if(!interactive)
		{
			return;
		}
		// Holding up or down, raw or numeric, repeats the press, so a held key keeps scrolling.
		switch (key.getValue())
		{
		case -1:
		case -2:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM8:
			onKeyPressed(key);
			return;

		default:
			return;
		}
		
	}

	public final void pointerPressed(int x, int y) {
		if(currentPage == null)
			return;
		 // In full screen the hit area loses the status bar height at the bottom.
		 int hitHeight = viewHeight;
		    if(fullScreen)
		      hitHeight -=  App.d.canvas.statusBar.getHeight(true);
		if(!DrawUtil.inRect(x, y, originX, originY, viewWidth, hitHeight))
			return;

		// In full screen any press inside the viewport with no gauge open posts the 805 mode
		// event.
		if(fullScreen)	
			if(loadingDialog == null)			
			{
				InputEvent event = new InputEvent();
				event.type = 8;
				event.code = 805;
				App.CommandQueue.getInstance().post(event);
			}		
		if(interactive)	{
			// The scroll bar gets the press first. Its action value is replayed as a key press,
			// which then goes through translateKey and the page like a real key.
			if(scrollBar != null && scrollBar.pointerPressed(x, y)) {
				KeyState key = new KeyState();
				key.setValue(scrollBar.takeAction());
				onKeyPressed(key);
				return;
			}
			currentPage.dispatchPointerPressed(x, y);
		} else {
			// When not interactive, a press posts type 10, code 7 with data 2 instead of reaching
			// the page.
			InputEvent event = new InputEvent();
			event.type = 10;
			event.code = 7;
			event.data = new Integer(2);
			App.CommandQueue.getInstance().post(event);
		}
	}

	public final void pointerDragged(int x, int y) {
		if(currentPage == null)
			return;  
		int hitHeight = viewHeight;
		    if(fullScreen)
		      hitHeight -=  App.d.canvas.statusBar.getHeight(true);
		if(!DrawUtil.inRect(x, y, originX, originY, viewWidth, hitHeight))
			return; // touch outside the viewport bounds
		// Dragging is not gated by interactive, unlike presses and releases.
		if(scrollBar != null && scrollBar.pointerDragged(x, y))
        {
            // New scroll position is scrollY + pendingScrollY + the bar offset, clamped to
            // [clipHeight - contentHeight, 0]. With clipHeight 300 and contentHeight 1000 the
            // floor is -700; if scrollY is -650 and the bar adds -100, -750 is too low, so
            // pendingScrollY becomes -700 - (-650) = -50.
            if((currentPage.scrollY + (currentPage.pendingScrollY += scrollBar.getDragDelta())) < (currentPage.clipHeight - currentPage.contentHeight))
                currentPage.pendingScrollY = (currentPage.clipHeight - currentPage.contentHeight) - currentPage.scrollY;
            else
            if((currentPage.scrollY + currentPage.pendingScrollY) > 0)
                currentPage.pendingScrollY = -currentPage.scrollY;
            // The thumb follows the clamped position.
            scrollBar.updateThumbPosition(currentPage.scrollY + currentPage.pendingScrollY);
            return;
        }
		currentPage.dispatchPointerDragged(x, y);
	}

	public final void pointerReleased(int x, int y) {
		
		if(currentPage == null)
			return;  
		if(!interactive)			
			return;        
		int hitHeight = viewHeight;		
		    if(fullScreen)
		      hitHeight -=  App.d.canvas.statusBar.getHeight(true);			   	
		if(!DrawUtil.inRect(x, y, originX, originY, viewWidth, hitHeight)){
			return;
		}
		// A release that the scroll bar consumes does not reach the page.
		if(scrollBar != null && scrollBar.pointerReleased(x, y))
			return;
          
		currentPage.dispatchPointerReleased(x, y);
    } 

	/**
	 * Lays out the current page and updates the scroll bar and the loading gauge.
	 */
	public final void tick() {
		
		if(showingPage){ // destroy background image
			if ( backgroundImage != null ) {					
				backgroundImage = null; 
			}
		}
		// Without a page the flag is cleared so the layout steps below are skipped.
		if(currentPage == null) // no current page
			needsRedraw = false;
		if (needsRedraw){
			currentPage.resize(viewWidth - 4, viewHeight);
			currentPage.setLocation(originX, originY);
		}
		if(currentPage != null)
			currentPage.removeStale();
		if(needsRedraw){
			// After a layout the page mode follows interactive. The gauge is then closed, or the
			// commands are reset when exactly one page is stacked.
			currentPage.setMode(interactive ? 1 : 0);
			if(loadingDialog != null) // in loading dialog
				dismissLoading(true);
			else
			if(PageStack.size(pageStack) == 1)
				showCommands(false);
			needsRedraw = false;
		}
		// A bar is needed when content is taller than viewHeight - 4: with viewHeight 300, content
		// of 297 shows it and 296 does not. The bar object is reused and laid out again on every
		// tick in the right-hand 4-pixel column.
		if(currentPage != null && currentPage.contentHeight > (viewHeight - 4)) 
		{

        	if(scrollBar == null)
                scrollBar = new ColorBar();

        	scrollBar.initLayout(4, viewHeight, (viewHeight - 4));
        	scrollBar.setViewport(originX + viewWidth - 4, originY);
             scrollBar.setContentLength(currentPage.contentHeight);
            scrollBar.updateThumbPosition(currentPage.scrollY + currentPage.pendingScrollY);
        } else
            scrollBar = null;
		
		
	   
		// With no loader, no response, or state -1, the gauge is closed on every tick.
		if(currentLoader == null || currentLoader.getResponse() == null || currentLoader.getResponse().getState() == -1) 
		{
			dismissLoading(true); // close dialog anyway
			return;
		}
		if(currentLoader.getResponse().getState() == 6) // cancelled
		{
			dismissLoading(true);
			return;
		}
		// The gauge is created on the first tick of a running load. Its first label depends on
		// whether a page has been shown before.
		if(loadingDialog == null) {
			  loadingDialog = new GaugeBar();
			  loadingDialog.configure(showingPage ? "Инфо о странице……" : "Инициализация……", 6, fontStyle, textColor,  highlightColor);
			  refreshProgress();
			// stop sound on page loading
			if(App.d.canvas.startupScreen.isVisible()) {
				App.d.canvas.startupScreen.requestFocus(false);
			}
		}
		// The gauge value is the raw response state. States 3 and 5 relabel it as connecting and
		// loading.
		loadingDialog.setValue(currentLoader.getResponse().getState());
        switch(currentLoader.getResponse().getState())
        {
        	case 3:
        		loadingDialog.setLabel("Подключение……", highlightColor);
        		break;
        	case 5:
        		loadingDialog.setLabel("Загрузка……", highlightColor);
        		break;
        }
		// The gauge's active flag also records that the cancel commands were posted. It is cleared
		// while another screen is on top, so they are posted again once this screen is on top and
		// enabled.
		if(App.d.canvas.stack.length > 1)
        {
			loadingDialog.active = false;    
        }
		else
        if(!loadingDialog.active && active)
        {
			showCommands(true);            
			loadingDialog.active = active;
        }
			
		

	}

	// drawing

	/**
	 * Sizes and places the loading gauge.
	 */
	private void refreshProgress()
	{
		// The gauge is the full viewport width and one default text line high.
		loadingDialog.setDimensions(viewWidth, TextFont.getDefault().getLineHeight());
    loadingDialog.setPosition(progressX, progressY, 1);
	}

	public final void resetViewport(int x, int y) {
		// The x argument is not used. The page moves with the origin but is not laid out again.
		originX = 0;
		originY = y;
		if(currentPage == null)
			return;
		currentPage.setLocation(originX, originY);
	}

	public final void setViewport(int w, int h) {
		// An unchanged size returns early, so the page is not resized.
		if(w == viewWidth && h == viewHeight)
			return;
		viewWidth = w;
		viewHeight = h;
		if(currentPage == null)
			return; // no current page
		currentPage.resize(viewWidth - 4, viewHeight);
	}



	public final boolean isVisible() {
		return interactive;
	}

	public final boolean isEnabled() {
		return active;
	}

	public final boolean requestFocus(boolean enable) { 
		// Returns false and leaves interactive unchanged while the screen is disabled.
		if(!active) {
			return false;
		}
		interactive = enable;
		// update current page mode
		if(currentPage == null) {
			return true; // no current page
		}

		currentPage.setMode(interactive ? 1 : 0);
		if(currentPage.label == null)
			return true;
		// post the page label
		InputEvent event = new InputEvent();
		// The page label is posted as type 1, code 101.
		event.type = 1;
		event.code = 101;
		event.data = currentPage.label;
		App.CommandQueue.getInstance().post(event);
		return true;
	}

	public final void setEnabled(boolean val){
		active = val;

	}

	public final void paint(Graphics g)
	{
		if(!active)
		{
			return; // away
		}
		// The whole viewport is cleared to backgroundColor before anything else is drawn.
		g.setClip(originX, originY, viewWidth, viewHeight);
		g.setColor(backgroundColor);
		g.fillRect(originX, originY, viewWidth, viewHeight);	
		g.setColor(accentColor);
		g.fillRect(originX, originY, viewWidth, 1);		
		if(showingPage)
		{
			if(currentPage != null)
			{
				// The page paints into its own content rectangle, and the scroll bar goes over it.
				currentPage.paintAll(g, currentPage.contentX, currentPage.contentY, currentPage.clipWidth, currentPage.clipHeight);
				if(scrollBar != null)
					scrollBar.paint(g);
			}
		} else
		{
			g.setClip(originX, originY, viewWidth, viewHeight);
			g.setColor(0xF3F7E5);
			g.fillRect(originX, originY, viewWidth, viewHeight);
			try
			{
				// The splash image is loaded once and cached. On an IOException only the fill is
				// shown.
				if ( backgroundImage == null ) {
					backgroundImage = Image.createImage("/init.png");
				}
				g.drawImage(backgroundImage, originX, originY, 0);
			} catch(IOException ex)
			{
			}
		}
    // The gauge is drawn last, over the page, and only while tick() has marked it active.
    if(loadingDialog != null && loadingDialog.active) {
        loadingDialog.paint(g);
        return;
    }
	}
}
