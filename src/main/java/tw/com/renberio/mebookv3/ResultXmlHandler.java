package tw.com.renberio.mebookv3;

/**
 * SAX handler for the server's verification replies (bound phone, bound e-mail):
 * {@code <response><code>0</code></response>}. The code is -1 until a {@code code} element is read.
 * The reply is read as the member-change reply is, so the handler is that one under this name.
 */
public class ResultXmlHandler extends CreateMemberResponseHandler {
}
