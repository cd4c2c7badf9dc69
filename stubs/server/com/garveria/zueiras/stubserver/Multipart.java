/*
 * Stand-in for the app's API server (the real one can't be had): a minimal multipart/form-data
 * parser for the upload endpoint of ApiServer.
 */
package com.garveria.zueiras.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    /** One part: its form name, file name and content type (both null when not given) and bytes. */
    static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private Multipart() {
    }

    /** Splits a multipart body on the boundary named in its Content-Type; parts by name. */
    static Map<String, Part> parse(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, nextDelimiter, headersEnd + 4);
            if (end < 0) {
                break;
            }
            Part part = new Part();
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher n = NAME.matcher(line);
                    part.name = n.find() ? n.group(1) : null;
                    Matcher f = FILE_NAME.matcher(line);
                    part.fileName = f.find() ? f.group(1) : null;
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, end);
            if (part.name != null) {
                parts.put(part.name, part);
            }
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
