/*
 * Wraps UrlFetchTask with a FetchCallback that turns the raw reply into LoginCallback calls. A
 * connection error becomes onError with a localized text. A reply is parsed by a SAX reader that
 * drives MemberInfoXmlHandler, and only code 0 with a non-empty uid counts as success. The caller
 * supplies the complete URL to execute, so this class handles phone and e-mail log-ins alike.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;

/**
 * Logs a member in (by phone or e-mail; the credentials are in the URL): UrlFetchTask (GET)
 * with the member tab's callback. {@code execute(url)}. The reply
 * {@code <response><code/><uid/><nickname/><phone/><email/></response>} is read by
 * MemberInfoXmlHandler: code 0 gives onSuccess, any other code (30 no such account, 31 wrong
 * password, 50 the server's database failed; -1 an unreadable reply) onErrorCode, and a failed
 * connection onError with the connection-failure text.
 */
public class LoginTask extends UrlFetchTask {

    public interface LoginCallback {
        void onError(String message);
        void onErrorCode(int code);
        void onSuccess(String uid, String nickname, String phoneNumber, String email);
    }

    public LoginTask(final Context context, final LoginCallback callback) {
        super(context, false, new FetchCallback() {
            @Override
            public void onError() {
                if (callback != null)
                    callback.onError(context.getString(R.string.generic_connection_failure));
            }

            @Override
            public void onSuccess(String response) {
                // -1 remains when parsing throws, because getResultCode is read only after a
                // complete parse.
                int code = -1;
                MemberInfoXmlHandler handler = new MemberInfoXmlHandler();
                try {
                    SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    reader.setContentHandler(handler);
                    reader.parse(new InputSource(new StringReader(response)));
                    code = handler.getResultCode();
                } catch (Exception e) {
                    e.printStackTrace();
                    code = -1;
                }
                // With a null callback the reply is still parsed, but nothing is reported.
                if (callback == null)
                    return;
                // A code 0 with a missing or empty uid is reported as -1. So the caller never gets
                // a success without an account id, and 0 never reaches onErrorCode.
                if (code == 0 && handler.getUid() != null && handler.getUid().length() > 0)
                    callback.onSuccess(handler.getUid(), handler.getNickname(), handler.getPhoneNo(), handler.getEmail());
                else
                    callback.onErrorCode(code == 0 ? -1 : code);
            }
        });
    }
}
