package unnamed;

/**
 * holds a prefix, suffix and growing text buffer
 */
public final class Request
{
    public String prefix;
    public String suffix;
    public StringBuffer buffer;
    
    public Request(final String prefix, final String suffix) {
        this.prefix = null;
        this.suffix = null;
        this.buffer = null;
        this.prefix = prefix;
        this.suffix = suffix;
        this.buffer = new StringBuffer();
    }
    
    public final void appendText(final String s) {
        // text GraphicsUtils.isEmpty rejects is skipped
        if (!GraphicsUtils.isEmpty(s)) {
            this.buffer.append(s);
        }
    }
}
