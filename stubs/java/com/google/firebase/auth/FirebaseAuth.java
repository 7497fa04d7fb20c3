// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase.auth), phone sign-in only, which is not served
// here. It keeps the codes that PhoneAuthProvider.verifyPhoneNumber issued; signInWithCredential succeeds only
// with the code issued for the credential's verification id, through a real play-services-tasks Task. No network.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

/** The one sign-in service of the app. */
public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String> issuedCodes = new HashMap<>();
    private volatile String languageCode;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The language of the SMS text that verifyPhoneNumber sends (here: logs). */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    String getLanguageCode() {
        return languageCode;
    }

    synchronized void issueCode(String verificationId, String code) {
        issuedCodes.put(verificationId, code);
    }

    /** Succeeds, once, when the credential's code is the one issued for its verification id; else fails. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String issued;
        synchronized (this) {
            issued = issuedCodes.get(credential.verificationId);
            if (issued != null && issued.equals(credential.smsCode))
                issuedCodes.remove(credential.verificationId);
        }
        if (issued == null) {
            // This is a plain FirebaseException. The library fails with
            // FirebaseAuthInvalidCredentialsException, a subclass, so a caller checking for that
            // type finds no match here.
            source.setException(new FirebaseException("The verification ID used to create the phone auth credential is invalid."));
        } else if (!issued.equals(credential.smsCode)) {
            source.setException(new FirebaseException("The sms verification code used to create the phone auth credential is invalid."));
        } else {
            // The result holds no user and none is kept signed in, unlike the library's
            // AuthResult.getUser and getCurrentUser.
            source.setResult(new AuthResult() {
            });
        }
        return source.getTask();
    }
}
