/*
 * Fetches a parent realm's records over HTTP, turns each record's 'final' layer into a world-level
 * 'original' layer, and stores or reads those layers through a RealmReaderWriter cache.
 * fetchAndCacheRecords, or the Callable that wraps it, calls fetchRecords and then cacheRecords. A
 * 200 response is parsed and written to the cache. A 304, or a null result, is answered from the
 * cached copy instead. A null result means another request to the same url was in flight. A static
 * map shared by every instance lets only one thread fetch a given url at a time, while other
 * callers poll it for up to 30 seconds.
 */
package com.evrovio.torus2;

import com.evrovio.torus2.exception.InternalIOException;
import com.evrovio.torus2.exception.MalformedInputException;
import com.evrovio.torus2.model.ParentRealm;
import com.evrovio.torus2.model.Record.Layer;
import com.evrovio.torus2.rw.RealmReaderWriter;
import com.evrovio.torus2.util.DOMHelper;
import com.evrovio.torus2.util.Pair;
import com.evrovio.torus2.util.TextHelper;
import com.evrovio.torus2.util.URIHelper;
import com.evrovio.utils.DateUtil;
import com.evrovio.utils.XmlUtils;
import com.sun.jersey.core.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RealmClient {
    
    private Logger logger = Logger.getLogger("com.evrovio.torus2");
    /**
     * Keyed by the full request url, including the added recursive parameter and any user info, so
     * different depths count as different requests. Only the presence of a key matters; the value
     * is never read for anything else.
     */
    private static ConcurrentHashMap<String,String> ongoingRequest = new ConcurrentHashMap<String,String>();
    /**
     * A waiting caller polls every ONGOING_WAIT_CHECK ms until this total is reached, so at most
     * 30 one-second checks.
     */
    private final int ONGOING_WAIT_TOTAL = 30000;
    /**
     * Poll interval in ms for a caller waiting on another thread's request; each timeout of the
     * HTTP connection also reuses ONGOING_WAIT_TOTAL.
     */
    private final int ONGOING_WAIT_CHECK = 1000;
    
    /**
     * Non-static inner class, so each instance is tied to an enclosing RealmClient; fetchRecords
     * wraps every failure in it.
     */
    public class RealmClientException extends InternalIOException {
        private static final long serialVersionUID = 1461182381218307912L;

        public RealmClientException(String msg) {
            super(msg);
        }
        
        public RealmClientException(String msg, Throwable cause) {
            super(msg, cause);
        }
        
    } 
    
    /**
     * Outcome of one request: records is null for a 304, and timestamp is the local time taken
     * just before the request was sent, not a server date.
     */
    public static class RealmResponse {
        private final String url;
        private final List<Layer> records;
        private final int responseCode;
        private final Date timestamp;
        
        public RealmResponse(String url, List<Layer> records, int responseCode, Date timestamp) {
            this.url = url;
            this.records = records;
            this.responseCode = responseCode;
            this.timestamp = timestamp;
        }

        public String getUrl() {
            return url;
        }

        public List<Layer> getRecords() {
            return records;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public Date getTimestamp() {
            return timestamp;
        }
    }
    
    /**
     * Transform an incoming raw "records" doc:
     * for each 'record', its 'final' layer is turned into a world-level
     * 'original' layer. Records without a 'final' layer are skipped.
     * 
     * @throws MalformedInputException if the parent gives us some malformed stuff
     */
    private List<Layer> convertRawDoc(Document doc, String url, Date lastModified, Date creationDate) throws MalformedInputException {
        // getElementsByTagName matches 'record' elements at any depth in document order, so i
        // counts them across the whole document.
        NodeList recs = doc.getElementsByTagName("record");
        if (recs.getLength() == 0) {
            logger.warn("Parent response contains no 'record' elements");
        }
        List<Layer> convDocs = new ArrayList<Layer>(recs.getLength());
        for (int i = 0; i < recs.getLength(); i++) {
            Element origRec = (Element)recs.item(i);
            
            // Find "final" layer
            Element layer = DOMHelper.getFirstElemWithAttr(origRec, "layer", "name", "final");
            if (layer == null) {
                logger.warn("Ignoring record no. " + i + " from parent " + withoutUserInfo(url) + ", since no 'final' layer found.");
                continue;
            }
            
            // Get id from final layer
            Element idElem = DOMHelper.getFirstChildByName(layer, "id");
            if (idElem == null) {
                throw new MalformedInputException("Record no. " + i + " has no 'id' in its 'final' layer");
            }
            // The trimmed raw id goes unsanitised into originalUri and messages; only the layer id
            // is sanitised.
            String recId = idElem.getTextContent().trim();
            
            Layer l = null;
            try {
                l = Layer.fromStoredDOM(layer);
            } catch (MalformedInputException mie) {
                throw new MalformedInputException("Malformed record '" + recId + "': " + mie.getMessage(), mie);
            }

            l.setId(TextHelper.sanitizeId(recId));
            
            l.setName("original");
            l.setRealmName("world");
            l.setWorldId(null); // This is the world version, therefore has no linked world-version
            
            try {
                l.setField("originalUri", getBaseUrl(url) + URIHelper.encode(recId) + "/");
            } catch (UnsupportedEncodingException ex) {
                throw new MalformedInputException("Cannot encode 'originalUri' field", ex);
            }
            
            // Dates from the record itself take precedence; the response's Last-Modified header,
            // possibly null, only fills a missing value.
            if (l.getLastModified() == null) {
                l.setLastModified(lastModified);
            }
            
            // creationDate comes from the ParentRealm's created date via fetchAndCacheRecords.
            if (l.getCreationDate() == null) {
                l.setCreationDate(creationDate);
            }
            convDocs.add(l);
        }
        logger.debug("Retrieved " + convDocs.size() + " records for parent '" + withoutUserInfo(url) + "'");
        return convDocs;
    }
    
    private String getBaseUrl(String url) {
        int i = url.lastIndexOf('?');
        if (i != -1) {
            url = url.substring(0, i);
        }
        return url.endsWith("/") ? url : url + "/";
    }
    
    /**
     * The url as shown in logs and messages: any user info, which may hold a password, is left out.
     */
    private static String withoutUserInfo(String url) {
        return url.replaceFirst("^([^:/?#]+://)[^/?#]*@", "$1");
    }
    
    public Callable<List<Layer>> fetchAndCacheRecordsAsync(final String parentUrl, final int depth, final ParentRealm pr, final RealmReaderWriter rw, final Date lastRefreshed) throws RealmClientException, InternalIOException {
        
        // Nothing is fetched until call() runs on whichever thread or executor receives it.
        // Failures are logged here and rethrown so a Future still reports them.
        return new Callable<List<Layer>>() {
            @Override
            public List<Layer> call() throws InternalIOException {
                try {
                    return fetchAndCacheRecords(parentUrl, depth, pr, rw, lastRefreshed);
                } catch (InternalIOException ioe) {
                    logger.warn("Background update for parent '" + withoutUserInfo(parentUrl) + "' failed", ioe);
                    throw ioe;
                }
            }
        };
    }
    
    /**
     * Fetch records from a parent and store in cache.
     */
    public List<Layer> fetchAndCacheRecords(final String parentUrl, final int depth, final ParentRealm pr, final RealmReaderWriter rw, final Date lastRefreshed) throws RealmClientException, InternalIOException {

        // lastRefreshed becomes the If-Modified-Since date, and pr.getCreated() becomes the
        // default creation date for records that carry none.
        RealmResponse res = fetchRecords(parentUrl, depth, lastRefreshed, pr.getCreated());
        
        // Update the cache with the new records
        return cacheRecords(parentUrl, res, rw, pr);
    }
    
    /**
     * Three outcomes. A fresh response replaces the parent's cached records. A 304, or a null
     * response, returns the cached list. If no cache entry exists in those cases, an
     * InternalIOException is thrown.
     */
    public List<Layer> cacheRecords(String parentUrl, RealmResponse res, RealmReaderWriter rw, ParentRealm pr) throws InternalIOException {
        if (res != null) {
            if (res.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                
                // Stored with the request-time timestamp from the response.
                rw.writeWorldRecordsForParent(res.getRecords(), pr.getId(), res.getTimestamp());
                return res.getRecords();
            }
            else {
                Pair<List<Layer>,Date> cached = rw.readWorldRecordsForParent(pr.getId());
                if (cached == null) {
                    throw new InternalIOException("Missing cached records for " + pr.getName() + "<" + withoutUserInfo(parentUrl) + ">");
                }
                return cached.getFirst(); // Note: Date not used after this
            }
        }
        else {
            Pair<List<Layer>,Date> cached = rw.readWorldRecordsForParent(pr.getId());
            if (cached == null) {
                throw new InternalIOException("Missing cached records for " + pr.getName() + "<" + withoutUserInfo(parentUrl) + ">");
            }
            return cached.getFirst(); // Note: Date not used after this
        }
    }
    
    /**
     * Fetch records from a parent
     * 
     * @param baseUrl the parent url
     * @param depth recursion depth requested from the parent, if greater than 0
     * @param lastModifiedDate the date of record with latest lastModified attribute in cache, if any
     * @param creationDate creation date used for records that carry none
     * @return the response, or null if another request to the same url was in progress
     * @throws RealmClientException 
     */
    public RealmResponse fetchRecords(String baseUrl, int depth, Date lastModifiedDate, Date creationDate) throws RealmClientException {
        
        if (depth > 0) {
            char sep = baseUrl.contains("?") ? '&' : '?';
            baseUrl += sep + "recursive=" + depth;
        }
        String shownUrl = withoutUserInfo(baseUrl);

        // putIfAbsent is atomic. Exactly one concurrent caller per url gets null and performs the
        // fetch; every other caller gets a non-null value and waits.
        String ongoing = ongoingRequest.putIfAbsent(baseUrl, baseUrl);
        if (ongoing != null) {
            // We detected that there is a request in progress.
            // Soft-wait here in attempt to reuse results from that request where possible.
            logger.info("Detected ongoing request to parent '" + shownUrl + "', standing by..");
            // waited is raised before each sleep, so the loop sleeps at most 30 times, about 30
            // seconds.
            int waited = 0;
            while (waited < ONGOING_WAIT_TOTAL) {
                waited += ONGOING_WAIT_CHECK;
                try {
                    Thread.sleep(ONGOING_WAIT_CHECK);
                    String notYet = ongoingRequest.get(baseUrl);
                    if (notYet != null) {
                        logger.info("Ongoing request to parent '" + shownUrl + "' still in progress...");
                    }
                    else {
                        logger.info("Ongoing request to parent '" + shownUrl + "' has completed.");
                        // The other request's result is not handed over. Returning null makes
                        // cacheRecords read whatever that request stored.
                        return null;
                    }
                } catch (InterruptedException ie) {
                    throw new RealmClientException("Client thread interrupted while waiting for ongoing request to complete", ie);
                }
            }
            // Callers fall back to the cache when null is returned
            logger.warn("Ongoing request to parent " + shownUrl + " did not complete under timeout, cache will be inspected before returning an error.");
            return null;
        }
        
        // From here this thread owns the map entry. The finally block removes it on every path,
        // including exceptions, so waiting callers are released.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl);
            logger.debug("Opening connection to " + shownUrl);
            conn = (HttpURLConnection) url.openConnection();
            // A parent that never answers fails after as long as a waiting caller waits for it.
            conn.setConnectTimeout(ONGOING_WAIT_TOTAL);
            conn.setReadTimeout(ONGOING_WAIT_TOTAL);
            conn.setRequestProperty("User-Agent", "Torus/2.0 (Example Org)");
            
            String auth = url.getUserInfo();
            if (auth != null) {
                String encoded = new String(Base64.encode(auth));
                String authstr = "Basic " + encoded;
                logger.debug("Using basic authentication for '" + url.getHost() + "'");
                conn.setRequestProperty("Authorization", authstr);
            }
            
            // If the date cannot be formatted, only a warning is logged and the request goes out
            // unconditionally.
            if (lastModifiedDate != null) {
                try {
                    String lastModified = DateUtil.serialize(lastModifiedDate, DateUtil.DateTimeFormat.RFC_GMT);
                    logger.info("Conditional request If-Modified-Since: " + lastModified + ", for '" + shownUrl + "'");
                    conn.setRequestProperty("If-Modified-Since", lastModified);
                } catch (ParseException pe) {
                    logger.warn("Cannot serialize lastModified date");
                }
            }
            conn.setRequestMethod("GET");
            // Taken before the response arrives, so cached data is never stamped later than the
            // moment it was requested.
            Date timestamp = new Date();
            
            int resCode = conn.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                Document doc = XmlUtils.parse(is);

                // Any well-formed XML parses, so the root name is checked before records are
                // extracted.
                if (!"records".equals(doc.getDocumentElement().getNodeName())) {
                    throw new RealmClientException("Parent response must contain 'records' as the root element");
                }
                // getLastModified() returns 0 when the header is absent
                Date respLastMod = conn.getLastModified() > 0 ? new Date(conn.getLastModified()) : null;
                return new RealmResponse(baseUrl, convertRawDoc(doc, baseUrl, respLastMod, creationDate), resCode, timestamp);
                
            } else if (resCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                try {
                logger.info("Content at '" + shownUrl + "' was not modified since '" + DateUtil.serialize(lastModifiedDate, DateUtil.DateTimeFormat.RFC_GMT) + "', completing.");
                } catch (ParseException pe) {
                    logger.warn("Cannot serialize lastModified date");
                }
                // A 304 has no body, so records stay null and cacheRecords returns the stored
                // copy.
                return new RealmResponse(baseUrl, null, resCode, timestamp);

            } else if (resCode == HttpURLConnection.HTTP_MOVED_PERM 
                    || resCode == HttpURLConnection.HTTP_MOVED_TEMP 
                    || resCode == 307
                    || resCode == 308) {
                // HttpURLConnection follows redirects within the same protocol by default, so a
                // redirect status here is one it did not follow. It is logged with its target and
                // then fails like any other status below.
                logger.warn("Unhandled (cross-protocol?) parent redirect to " + conn.getHeaderField("Location"));
            }
            logger.warn("Bad parent response: " + resCode + " from " + shownUrl);
            // Every status other than 200 and 304 ends here.
            throw new RealmClientException("Bad parent response: " + resCode + " from " + shownUrl);
        } catch (MalformedURLException mue) {
            throw new RealmClientException("Bad parent url '" + shownUrl + "'", mue);
        } catch (IOException ioe) {
            throw new RealmClientException("Fetching data from " + shownUrl + " failed (" + ioe.getMessage() + ")", ioe);
        } catch (SAXException se) {
            throw new RealmClientException("Parsing response from " + shownUrl + " failed", se);
        } catch (MalformedInputException mie) {
            // Parse problems from convertRawDoc keep their message but become the single exception
            // type callers handle.
            throw new RealmClientException(mie.getMessage(), mie);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Runs after disconnect on every path; once the key is gone, the next caller performs
            // a new fetch.
            ongoingRequest.remove(baseUrl);
        }
    }
    
}
