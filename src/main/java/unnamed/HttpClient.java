/*
 * Sends a POST request and returns the reply body, either through a platform HttpConnection or,
 * when proxy is set, over a raw socket to the proxy address with the request text built by hand.
 * Callers set url and proxy, call open, add headers, write the body to the stream from
 * openOutputStream, then call readResponse, read the status and headers, and close. In socket mode
 * the headers and body are buffered until readResponse sends them with a content-length and parses
 * the reply head itself into head, respc and length.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class HttpClient {

    private HttpConnection c = null;
    private InputStream is = null;
    private OutputStream os = null;
    private ByteArrayOutputStream bos = null;

    /**
     * A non-null proxy selects socket mode; both fields must be set before open.
     */
    public String url, proxy = null;
    private String head = new String();
    private StringBuffer headers;
    private int respc, length;
    /**
     * Kept open across successive open calls; only close releases it.
     */
    private SocketConnection sc;

    public char[] headerSep = new char[] { '\r', '\n', '\r', '\n' };

    public HttpClient() {
	is = null;
	os = null;
	c = null;

    }

    public void open() throws IOException, ConnectionNotFoundException {
	if (proxy != null) {
	    if (sc == null) {
		sc = (SocketConnection) Connector.open(proxy, Connector.READ_WRITE, true);
	    }
	    if (headers == null) {
		headers = new StringBuffer();
	    } else {
		headers.delete(0, headers.length());
	    }
	    // Proxy mode builds the request line and headers as text; they are sent only when
	    // readResponse runs, with the body buffered since this open (empty if none is written).
	    headers.append("POST " + url + " HTTP/1.1\r\n");
	    bos = new ByteArrayOutputStream();
	    os = null;
	} else {
	    c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
	    c.setRequestMethod(HttpConnection.POST);
	    setHeader("Content-Type", "application/octet-stream");
	}
    }

    /**
     * Only a direct connection can change the method; in socket mode c is null, the exception is
     * swallowed and the request line stays POST.
     */
    public void setMethod(String method) {
	try {
	    c.setRequestMethod(method);
	} catch (Exception ioe) {
	}
    }

    public void setHeader(String key, String value) {
	try {
	    if (c != null) {
		c.setRequestProperty(key, value);
	    } else if (proxy != null) {
		headers.append(key).append(": ").append(value).append("\r\n");
	    }
	} catch (Exception ioe) {
	}
    }

    public void close() {
	// Each resource is closed in its own try so one failure does not leave the others open, and
	// every reference is nulled whatever happens.
	try {
	    if (sc != null) {
		sc.close();
		sc = null;
	    }
	} catch (Exception ioe) {
	}
	sc = null;
	try {
	    if (is != null) {
		is.close();
		is = null;
	    }
	} catch (Exception ioe) {
	}
	is = null;
	try {
	    if (os != null) {
		os.close();
		os = null;
	    }
	} catch (Exception ioe) {
	}
	os = null;
	try {
	    if (c != null) {
		c.close();
		c = null;
	    }
	} catch (Exception ioe) {
	}
	c = null;
    }

    public OutputStream openOutputStream() throws IOException {
	if (is != null) {
	    is.close();
	    is = null;
	}

	if (os == null) {
	    if (sc != null) {
		int h = 0, p = 0;
		if ((h = url.indexOf(':')) != -1) {
		    if ((p = url.indexOf("/", h+3)) == -1) {
			setHeader("host", url.substring(h+3));
		    } else {
			setHeader("host", url.substring(h+3, p));
		    }

		}
		bos = new ByteArrayOutputStream();
		return bos;
	    } else {
		os = c.openOutputStream();
	    }
	}
	return os;
    }

    public byte[] readResponse() throws IOException {
	byte[] b = null;
	try {
	    // A second call while the input stream is still open reads nothing and returns the
	    // one-byte array.
	    if ((is == null)) {

		if (c != null) {
		    is = c.openInputStream();
		    int l = 0;
		    // Without a Content-Length (-1) the body runs to the end of the stream.
		    if ((l = (int) c.getLength()) != 0) {
			b = readBody(is, l > 0 ? l : Integer.MAX_VALUE);
			length = b.length;
			return b;
		    }
		} else {

		    if (bos != null) {
			// The request goes out only now: headers, the computed content-length, the blank line,
			// then the buffered body.
			os = sc.openOutputStream();
			byte[] data = bos.toByteArray();
			setHeader("content-length", data.length + "");
			headers.append("\r\n");
			os.write(headers.toString().getBytes());
			os.write(data);
			os.flush();
		    }

		    is = sc.openInputStream();
		    int l = 0, p = 0;
		    int ch = 0;
		    char r = '-';
		    StringBuffer sb = new StringBuffer();
		    // Reads one byte at a time so nothing past the head is consumed; p counts how much of
		    // CRLFCRLF has matched and drops to 0 on any other byte.
		    do {
			ch = is.read();
			r = (char) ch;
			sb.append(r);
			if (r == headerSep[p]) {
			    p++;
			    if (p == 4) {
				break;
			    }
			} else {
			    p = 0;
			}
		    } while (ch != -1);
		    head = sb.toString();

		    try {//status code
			int h = 0;
			// The code sits between the first two spaces: "HTTP/1.1 200 OK" gives " 200", trimmed
			// to 200; an unparsable line gives -1.
			if ((h = head.indexOf(" ")) != -1) {
			    int l2 = head.indexOf(" ", h+1);
			    respc = Integer.parseInt(head.substring(h, l2).trim());

			}
		    } catch (Exception ex) {
			respc = -1;
		    }

		    try {//Content-Length: xxxx
			// A missing or malformed Content-Length leaves length 0, and no body is read.
			length = Integer.parseInt(getHeader("Content-Length:").trim());
		    } catch (Exception ex) {
			length = 0;

		    }

		    if (length > 0) {
			b = readBody(is, length);
			is.close();
			is = null;
			return b;
		    }
		}
	    }
	} catch (IOException ex) {
	    // a failed connection, write or read reaches the caller, not a dummy body
	    throw ex;
	}
	// An empty body yields a one-byte array, not null.
	return new byte[1];
    }

    /**
     * Reads at most length bytes in blocks of up to 1024 and stops early at end of stream, so the
     * array can be shorter; for 2500 bytes the reads ask for 1024, 1024 and 452.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException {
	int chunk = length < 1024 ? length : 1024;
	ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
	byte[] buf = new byte[chunk];
	int remaining = length;
	while (remaining > 0) {
	    int n = in.read(buf, 0, remaining < chunk ? remaining : chunk);
	    if (n == -1) {
		break;
	    }
	    out.write(buf, 0, n);
	    remaining -= n;
	}
	return out.toByteArray();
    }

    public String getHeader(String s) {
	try {
	    if (c != null) {
		return c.getHeaderField(s);
	    } else {
		// A case-sensitive search of the raw head; the value runs from just after s to the next
		// CRLF and is not trimmed, and a missing CRLF throws and yields null.
		int l = 0;
		if ((l = head.indexOf(s)) == -1) {
		    return null;
		}
		int l2 = head.indexOf("\r\n", l+1);
		return head.substring(l+s.length(), l2);
	    }
	} catch (Exception ex) {
	    return null;
	}
    }

    public int getContentLength() {
	// a direct reply without Content-Length counts the body readResponse read
	if (c != null && c.getLength() != -1) {
	    return (int) c.getLength();
	} else {
	    return length;
	}
    }

    public int getResponseCode() throws IOException {
	int code = 0;
	try {
	    // In socket mode this is 0 before any reply and -1 after an unparsable status; errors from
	    // the connection also give 0.
	    if (c != null) {
		code = c.getResponseCode();
	    } else {
		code = respc;
	    }
	} catch (Exception ex) {
	}
	return code;
    }
}
