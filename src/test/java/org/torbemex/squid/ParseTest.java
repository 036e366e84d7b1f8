/*
 * Builds SquidLog rows from one fixed log line in which the byte count, method, URL and mime type
 * vary, and checks how each field is derived.
 */
package org.torbemex.squid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rules by which a log line becomes a fact row. */
class ParseTest {
  static SquidLog parse(String bytes, String method, String url, String mime) {
    return new SquidLog("proxy1",
        "1234567890.123    120 10.0.0.1 TCP_MISS/200 " + bytes + " " + method + " " + url + " - DIRECT/1.2.3.4 " + mime);
  }

  static String host(String method, String url) {
    return parse("1", method, url, "text/html").host;
  }

  @Test
  void hostOfEachKindOfUrl() {
    // http and rtsp URLs give the bare host, without port, path or query; a CONNECT target keeps
    // its port; internal and error URLs are kept whole; a long host is cut to its first 100
    // characters.
    assertEquals("www.example.com", host("GET", "http://www.example.com:8080/a/b?c=d"));
    assertEquals("mail.example.net:443", host("CONNECT", "mail.example.net:443"));
    assertEquals("media.example.com", host("DESCRIBE", "rtsp://media.example.com/live/stream"));
    assertEquals("internal://proxy/squid-internal-static/icons/x.png",
        host("GET", "internal://proxy/squid-internal-static/icons/x.png"));
    assertEquals("error:invalid-request", host("NONE", "error:invalid-request"));
    String longName = "a".repeat(120) + ".example.com";
    assertEquals("a".repeat(100), host("GET", "http://" + longName + "/"));
  }

  @Test
  void codesMimeAndBytes() {
    SquidLog log = parse("3000000000", "GET", "http://dl.example.com/big.iso", "Video/WebM;+codecs=\"\"vp9\"\",vorbis\"");
    // 3000000000 exceeds the int range, so bytes holds it as a long; the time keeps only the whole
    // seconds of 1234567890.123.
    assertEquals(3000000000L, log.bytes);
    assertEquals(1234567890L, log.time_id);
    assertEquals("TCP_MISS 200 DIRECT 1.2.3.4", log.resultcode + " " + log.resultsubcode + " " + log.cachecode + " "
        + log.cachesubcode);
    // The mime type is lowercased and split at its slash, and every quote character is removed
    // from the subtype.
    assertEquals("video webm;+codecs=vp9,vorbis", log.mime + " " + log.mimesub);
  }
}
