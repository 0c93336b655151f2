package com.evrovio.torus2.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URIHelper {
    
    // URL-encodes a component, writing spaces as %20 instead of +
    public static String encode(String component) throws UnsupportedEncodingException {       
        // A literal plus is already encoded as %2B, so only spaces become %20.
        return URLEncoder.encode(component, "UTF-8").replaceAll("[+]", "%20");
    }
    
}
