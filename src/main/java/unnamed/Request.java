/*
 * Gathers text for one request: the constructor keeps type and URL and starts an empty buffer, and
 * appendText adds each non-empty string in call order.
 */
package unnamed;

/**
 * holds a request type, target URL and growing text buffer
 */
public final class Request
{
    public String type;
    public String url;
    public StringBuffer buffer;
    
    public Request(final String type, final String url) {
        this.type = null;
        this.url = null;
        this.buffer = null;
        this.type = type;
        this.url = url;
        this.buffer = new StringBuffer();
    }
    
    public final void appendText(final String s) {
        if (!GraphicsUtils.isEmpty(s)) {
            this.buffer.append(s);
        }
    }
}
