/*
 * Performs an HTTP GET or POST through the MIDP connection framework, follows redirects and
 * records the outcome in status: 100 when a response is ready to read, 300 on failure, 400 after
 * cancel. Callers prepare a request with setRequest (plus setRange or setLocal if needed), run
 * execute, then read results through getHeader, getContentLength and getStream, and release
 * everything with close. execute loops over redirect targets through tryConnect, which retries
 * doRequest once after a failure. doRequest sends the request and parses the response headers into
 * a table, adding derived response-code, charset and response-type entries. The static referer is
 * shared by all loaders.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpLoader {
  private boolean local;
  private String url;
  /**
   * Shared by every instance. doRequest sets it to the target of the last HTML-type response and
   * sends it as Referer whenever cookies are sent.
   */
  private static String referer;
  private String target;
  private boolean get;
  private boolean keepAlive;
  private Object body;
  private boolean xml;
  /**
   * A value of -1 marks an unset range bound, and no Range header is sent while both bounds are
   * unset.
   */
  private long rangeStart = -1;
  private long rangeEnd = -1;
  private boolean cancelled;
  /**
   * execute writes 100 for success, 300 for failure, and cancel writes 400. getStream only opens a
   * body when the value is 100.
   */
  int status;
  /**
   * Maps lowercased response header names to values, plus the derived response-code, charset and
   * response-type entries. tryConnect replaces it with a fresh table before each attempt.
   */
  private Hashtable headers;
  private OutputStream outputStream;
  private String host;
  private String path;
  /**
   * When 2, gzip is not offered in Accept-Encoding.
   */
  private int mode;

  private HttpConnection connection;
  private InputStream inputStream;

  final static HttpLoader create(boolean keepAlive) {
    return new HttpLoader(keepAlive);
  }

  private HttpLoader(boolean keepAlive) {
    this.keepAlive = keepAlive;
  }

  final void setLocal(boolean local) {
    this.local = local;
  }

  /**
   * Clears the cancel flag and status so one loader can be reused for a new request. target is the
   * normalized url that execute splits into host and path.
   */
  final void setRequest(String url, boolean get, Object body, boolean xml, int mode) {
    this.cancelled = false;
    this.status = 0;
    this.url = url;
    target = UrlEncoder.normalizeUrl(this.url);
    this.get = get;
    this.body = body;
    this.xml = xml;
    this.mode = mode;
  }

  final String getUrl() {
    return url;
  }

  /**
   * Turns a length into an inclusive end byte: start 100 with length 50 gives end 149. A negative
   * length leaves the end open.
   */
  final void setRange(long start, long length) {
    rangeStart = start;
    if (length >= 0) {
      rangeEnd = start + length - 1;
    } else {
      rangeEnd = -1;
    }
  }

  /**
   * doRequest and execute check the flag between their steps and return early. Setting status here
   * marks the result as cancelled.
   */
  final void cancel() {
    cancelled = true;
    this.status = 400;
  }

  final void reset() {
    cancelled = false;
    this.status = 0;
  }

  /**
   * Each pass connects to the current target. On a redirect the pass resolves the location,
   * switches to GET without a body, closes the old connection and loops again. The count is
   * checked before it is incremented, so five redirects are followed and a sixth ends with status
   * 300.
   */
  final void execute(boolean omitHost) {
    int redirections = 0;
    // Restored on failure or cancellation, so the shared referer keeps the value it had on entry.
    final String previousReferer = referer;

    // A null target, or one shorter than four characters, leaves the loop and ends with status
    // 300.
    while (target != null && target.length() >= 4) {
      if (cancelled) {
        return; // avoids further processing
      }

      String[] data;
      if ((data = UrlEncoder.splitTarget(target)) == null) {
        status = 300;
        return;
      } else {
        host = data[0];
        path = data[1];
      }

      // interacts with remote server
      final int cnxResult = tryConnect(omitHost);
      if (cancelled) {
        referer = previousReferer;
        return;
      }
      switch (cnxResult) {
        case -1:
          referer = previousReferer;
          status = 300;
          return;
        // Headers are parsed and the body can now be opened through getStream.
        case 1:
          status = 100;
          return;
        case 2:
          if (headers.get("location") != null) {
            if (redirections > 4) {
              status = 300; // too many redirects
              return;
            } else {
              // The location is resolved against the current url, so a relative redirect works. A
              // null result counts as a failure.
              if ((url = UrlEncoder.resolveUrl(url, (String) headers.get("location"))) == null) {
                status = 300;
                return;
              }
              redirections++;
              target = UrlEncoder.normalizeUrl(url);
              get = true;
              body = null;
              // The redirect's own connection is closed before the next one is opened.
              close();
            }
          } else {
            status = 300;
            return;
          }
          break;
        default:
          // do nothing
      }
    }
    status = 300;
  }

  /**
   * Makes at most two attempts, and only a -1 result triggers the retry. Before retrying, it
   * closes the failed connection and waits 400 ms. A redirect or success returns at once.
   */
  private int tryConnect(boolean omitHost) {
    int attempts = 0;
    int result = 0;

    while (attempts < 2) {
      headers = null;
      headers = new Hashtable();

      attempts++;

      if ((result = doRequest(omitHost)) == -1) {
        // send request failed, and we will retry
        close();
        try {
          Thread.sleep(400);
        } catch (Exception ex) {
          // ignore
        }
      } else {
        break;
      }
    }
    return result;
  }

  // returns 1 on success, 2 on redirect, 3 when cancelled and -1 on failure
  private int doRequest(boolean omitHost) {
    String buf;

    if (cancelled) {
      return 3;
    }

    try {
      // In local mode the request goes to the gateway address with the original path, and the real
      // host travels in X-Online-Host below.
      if (local) {
        connection = (HttpConnection) Connector.open("http://" + App.d.gateway + path);
      } else {
        connection = (HttpConnection) Connector.open("http://" + host + path);
      }
    } catch (Exception ex) {
      if (cancelled) {
        return 3;
      }

      return -1;
    }

    if (cancelled) {
      return 3;
    }

    try {
      if (get) {
        connection.setRequestMethod(HttpConnection.GET);
        connection.setRequestProperty("Content-Length", "0");

      } else {
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", (xml ? "text/xml" : "application/x-www-form-urlencoded"));
        // For POST the body must be a byte array. Its length becomes Content-Length, and a null
        // body gives 0.
        connection.setRequestProperty("Content-Length", (body == null ? "0" : new StringBuffer().append((((byte[]) body)).length).toString()));
      }

    } catch (Exception ex) {
      if (cancelled) {
        return 3;
      }
      return -1;
    }

    try {
      if (local) {
        connection.setRequestProperty("X-Online-Host", host);
        connection.setRequestProperty("Accept", "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*");
      } else {
        // Host is sent only when omitHost is false.
        if (!omitHost) {
          connection.setRequestProperty("Host", host);
        }

        connection.setRequestProperty("Accept", "text/html, application/xml;q=0.9, application/xhtml+xml, image/png, image/jpeg, image/gif, image/x-xbitmap,*/*;q=0.1");
      }

      if (mode != 2) {
        connection.setRequestProperty("Accept-Encoding", "gzip");
      }

      if (keepAlive) {
        connection.setRequestProperty("Connection", "keep-alive");
      } else {
        connection.setRequestProperty("Connection", "close");
      }
    } catch (Exception ex) {
      if (cancelled) {
        return 3;
      }
      return -1;
    }

    
	// If the platform string contains "wtk", a fixed browser User-Agent is sent. Any other
	// platform sends the platform string itself.
	if (ConnectionManager.getInstance().platform.toLowerCase().indexOf("wtk") >= 0) {
		/* faking user-agent on the emulator */
		    	try {
					connection.setRequestProperty("User-Agent", "Opera/9.60 (Windows NT 5.1; U; en) Presto/2.1.1");
				} catch (Exception ex) {
					if (cancelled) {
						return 3;
				}
				return -1;
		    }
    } else {
	/* setting user-agent */
	    try {
			connection.setRequestProperty("User-Agent", ConnectionManager.getInstance().platform);
		} catch (Exception ex) {
			if (cancelled) {
				return 3;
			}
			return -1;
		}    	
    }		
	    

    // Builds bytes=start-end. An unset or zero start prints 0 and a non-positive end leaves the
    // range open: start 100 and end 149 give bytes=100-149, and start 100 with no end gives
    // bytes=100-.
    if (rangeStart >= 0 || rangeEnd >= 0) {
      String range = "0";
      if (rangeStart > 0) {
        range = String.valueOf(rangeStart);
      }

      buf = "-";
      if (rangeEnd > 0) {
        buf = buf + rangeEnd;
      }

      try {
        connection.setRequestProperty("Range", "bytes=" + (range) + (buf));
      } catch (Exception ex) {
        if (cancelled) {
          return 3;
        }
        return -1;
      }
    }

    // Referer and Cookie are sent only when the jar returns cookies for this host and path.
    // Without a stored referer, the host itself is used.
    if ((buf = CookieJar.getInstance().getCookies(host, path)) != null) {
      try {
        connection.setRequestProperty("Referer", "http://" + ((referer == null) ? host : referer));
        connection.setRequestProperty("Cookie", buf);
      } catch (Exception ex) {
        if (cancelled) {
          return 3;
        }
        return -1;
      }
    }

    if (cancelled) {
      return 3;
    }

    if (!get) {
      if (body != null) {
        try {
          // The stream is kept in a field so close can release it.
          outputStream = connection.openOutputStream();
          outputStream.write((byte[]) body);

        } catch (Exception ex) {
          if (cancelled) {
            return 3;
          }
          return -1;
        }
      }
    }

    int fieldIndex = 0;
    int responseCode = 0;

    if (cancelled) {
      return 3;
    }

    try {
      responseCode = connection.getResponseCode();
      // Getting any response code marks the manager online and records whether this request used
      // local mode.
      ConnectionManager.getInstance().online = true;
      ConnectionManager.getInstance().useProxy = local;
    } catch (Exception ex) {
      if (cancelled) {
        return 3;
      }
      return -1;
    }

    if (cancelled) {
      return 3;
    }

    // Only 200, 206, 201, 301, 302 and 307 go on. Any other code returns -1, which makes
    // tryConnect retry once.
    switch (responseCode) {
      case HttpConnection.HTTP_OK:
      case HttpConnection.HTTP_PARTIAL:
      case HttpConnection.HTTP_CREATED:
      case HttpConnection.HTTP_MOVED_PERM:
      case HttpConnection.HTTP_MOVED_TEMP:
      case HttpConnection.HTTP_TEMP_REDIRECT:
        break;

      default:
        if (cancelled) {
          return 3;
        }
        return -1;
    }

    // Stored as text so getContentLength can compare it with "200" and "206".
    headers.put("response-code", String.valueOf(responseCode));
    String key;

    String[] cookieArray = null;

    // Fields are read by index until getHeaderFieldKey returns null. Set-Cookie is read by index
    // because several fields can share that name. Other fields are read by name and stored under
    // their lowercased name.
    while (!cancelled) {
      String lowerKey;
      try {
        if ((key = connection.getHeaderFieldKey(fieldIndex)) == null) {
          break;
        }

        if ("set-cookie".equalsIgnoreCase(key)) {
          buf = connection.getHeaderField(fieldIndex);
        } else {
          buf = connection.getHeaderField(key);
        }

        lowerKey = key.toLowerCase();
      } catch (Exception ex) {
        if (cancelled) {
          return 3;
        }
        return -1;
      }
      fieldIndex++;
      if ("set-cookie".equals(lowerKey)) {
        // A Set-Cookie value identical to one already collected is skipped. Each new value grows
        // the array by one slot.
        if (cookieArray != null) {
          boolean skip = false;
          for (int i = 0; i < cookieArray.length; i++) {
            if (cookieArray[i].equals(buf)) {
              skip = true;
              break;
            }
          }
          if (skip) {
            continue;
          }
          final String[] tmp = new String[cookieArray.length + 1];
          System.arraycopy(cookieArray, 0, tmp, 0, cookieArray.length);
          cookieArray = tmp;
        } else {
          cookieArray = new String[1];
        }
        cookieArray[cookieArray.length - 1] = buf;
      } else {
        headers.put(lowerKey, buf);
      }
    }
    // All cookies collected from this response go to the jar in one call. The array is null when
    // there were none.
    CookieJar.getInstance().setCookies(host, path, cookieArray);

    if (cancelled) {
      return 3;
    }

    // 201, 301, 302 and 307 are reported as redirects once the headers are read.
    switch (responseCode) {
      case HttpConnection.HTTP_MOVED_PERM:
      case HttpConnection.HTTP_MOVED_TEMP:
      case HttpConnection.HTTP_TEMP_REDIRECT:
      case HttpConnection.HTTP_CREATED:
        if (cancelled) {
          return 3;
        }
        return 2;

      default:
        break;
    }

    // A response that is neither a redirect nor has a Content-Type counts as a failure.
    if (headers.get("content-type") == null) {
      if (cancelled) {
        return 3;
      }
      return -1;
    }

    String content = (String) headers.get("content-type");
    content = content.toLowerCase();

    // Only GB2312 and ISO-8859-1 are recognized in the content type, and any other value gives
    // UTF-8.
    if ((content.indexOf("gb2312")) >= 0) {
      headers.put("charset", "GB2312");
    } else if ((content.indexOf("iso-8859-1")) >= 0) {
      headers.put("charset", "ISO-8859-1");
    } else {
      headers.put("charset", "UTF-8");
    }

    buf = null;

    boolean ishtml = false;

    // The first substring that matches wins, so the order matters. "text/html; charset=utf-8"
    // gives html, and "application/xhtml+xml" gives format. Both mark the response as HTML-like.
    if ((content.indexOf("image")) >= 0) {
      buf = "image";
    } else if ((content.indexOf("audio")) >= 0) {
      buf = "music";
    } else if (((content.indexOf("text/vnd.wap.wml")) >= 0) || ((content.indexOf("application/xhtml+xml")) >= 0) || ((content.indexOf("application/vnd.wap.xhtml+xml")) >= 0)) {
      buf = "format";
      ishtml = true;
    } else if ((content.indexOf("text/css")) >= 0) {
      buf = "css";
    } else if ((content.indexOf("application/octet-stream")) >= 0) {
      buf = "app";
    } else if ((content.indexOf("text/html")) >= 0) {
      buf = "html";
      ishtml = true;
    } else {
      buf = "any";
    }

    headers.put("response-type", buf);

    if (cancelled) {
      return 3;
    }

    // Only HTML-like responses move the shared referer, to this request's normalized target.
    if (ishtml) {
      referer = target;
    }
    if (cancelled) {
      return 3;
    }

    return 1;
  }

  /**
   * Returns null unless the last execute ended with 100. The stream is kept so close can close
   * it.
   */
  final Object getStream(int status) {
    if (this.status != 100) {
      return null;
    }
    Object result;

    try {
      result = inputStream = connection.openInputStream();
    } catch (Exception ex) {
      return null;
    }

    return result;
  }

  /**
   * Releases the output stream, the input stream and the connection in that order. Each close
   * error is ignored and each field is nulled. Returns at once when nothing is open, and otherwise
   * pauses 100 ms at the end.
   */
  final void close() {
    if (connection == null && outputStream == null && inputStream == null) {
      return;
    }

    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (Exception ex) {
      }
      outputStream = null;
    }

    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (Exception ex) {
      }
      inputStream = null;
    }

    if (connection != null) {
      try {
        connection.close();
      } catch (Exception ex) {
      }

      connection = null;
    }

    try {
      Thread.sleep(100L);
    } catch (Exception ex) {
    }
  }

  /**
   * Keys must be lowercase to match the stored names. Values come back lowercased, except charset,
   * which keeps its set case such as GB2312.
   */
  final String getHeader(String key) {
    if (key != null && this.headers != null && headers.get(key) != null) {
      if ("charset".equals(key)) {
        return (String) headers.get(key);
      } else {
        return ((String) headers.get(key)).toLowerCase();
      }
    } else {
      return null;
    }
  }

  final Hashtable getHeaders() {
    return this.headers;
  }

  final void setHeaders(Hashtable headers) {
    this.headers = headers;
  }

  /**
   * For 206 the total size is the text after '/' in Content-Range, so "bytes 0-99/5000" gives
   * 5000. For 200 the size is Content-Length. Every other case, and any text that fails to parse,
   * gives 0.
   */
  final long getContentLength() {
    if (this.headers == null || this.headers.get("response-code") == null) {
      return 0;
    }
    String range;
    long result = 0;

    if ("206".equals(this.headers.get("response-code")) && this.headers.get("content-range") != null) {
      range = (String) this.headers.get("content-range");
      range = range.toLowerCase();
      int index = range.indexOf('/');
      if (index < 0) {
        return 0;
      } else {
        try {
          result = Long.parseLong(ConnectionManager.getInstance().trim(range.substring(index + 1)));
        } catch (Exception ex3) {
        }
      }

      return result;
    }

    if ("200".equals(this.headers.get("response-code")) && this.headers.get("content-length") != null) {
      result = 0;

      try {
        result = Long.parseLong((String) this.headers.get("content-length"));
      } catch (Exception ex2) {
      }

      return result;
    }

    return 0;
  }
}
