package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory cookies per host: name=value pairs, each with the path it applies to (its Path
 * attribute, else the directory of the request). A later cookie with the same name on the same
 * host replaces the earlier one. Cookies are sent to the same host for paths under theirs.
 */
final class CookieJar {
    private static CookieJar instance;
    // lower-cased host -> Vector of String[] {name, value, path}
    private final Hashtable hosts = new Hashtable();

    static synchronized CookieJar getInstance() {
        if (instance == null) instance = new CookieJar();
        return instance;
    }

    /** "a=1; b=2" for the host's cookies whose path is a prefix of path, or null when none. */
    synchronized String getCookies(String host, String path) {
        Vector list = (Vector) hosts.get(host.toLowerCase());
        StringBuffer out = new StringBuffer();
        for (int i = 0; list != null && i < list.size(); i++) {
            String[] cookie = (String[]) list.elementAt(i);
            if (path.startsWith(cookie[2])) {
                out.append(out.length() > 0 ? "; " : "").append(cookie[0]).append('=').append(cookie[1]);
            }
        }
        return out.length() > 0 ? out.toString() : null;
    }

    /** Stores the raw Set-Cookie values of a response; null means none. */
    synchronized void setCookies(String host, String path, String[] setCookies) {
        if (setCookies == null) return;
        Vector list = (Vector) hosts.get(host.toLowerCase());
        if (list == null) hosts.put(host.toLowerCase(), list = new Vector());
        String dir = path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?'));
        dir = dir.substring(0, dir.lastIndexOf('/') + 1);
        for (int i = 0; i < setCookies.length; i++) {
            String raw = setCookies[i];
            int end = raw.indexOf(';');
            String pair = end < 0 ? raw : raw.substring(0, end);
            int eq = pair.indexOf('=');
            if (eq < 1) continue;
            String[] cookie = { pair.substring(0, eq).trim(), pair.substring(eq + 1).trim(), dir };
            // attributes after the pair: only Path is used
            while (end >= 0) {
                int next = raw.indexOf(';', end + 1);
                String attr = raw.substring(end + 1, next < 0 ? raw.length() : next).trim();
                if (attr.toLowerCase().startsWith("path=")) cookie[2] = attr.substring(5).trim();
                end = next;
            }
            for (int j = list.size() - 1; j >= 0; j--) {
                if (((String[]) list.elementAt(j))[0].equals(cookie[0])) list.removeElementAt(j);
            }
            list.addElement(cookie);
        }
    }
}
