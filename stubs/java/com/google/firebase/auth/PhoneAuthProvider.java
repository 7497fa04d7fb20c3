// Stand-in for Firebase Auth's PhoneAuthProvider (com.google.firebase.auth), which is not served here.
// verifyPhoneNumber sends no SMS: it issues a verification id and a six-digit code, writes the code to the log
// (tag "PhoneAuthProvider", the message ends with the code: a test reads it there) and hands the id to
// onCodeSent on the main thread. A number not in E.164 form ("+" and 8 to 15 digits) gets onVerificationFailed.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Phone-number verification for FirebaseAuth. */
public final class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Told how a verification went. */
    public abstract static class OnVerificationStateChangedCallbacks {
        /** The number was verified without a typed code (the stand-in never does that). */
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        /** A code was sent for the verification id. */
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /** Handed to onCodeSent with each code. */
    public static final class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /**
     * Timeout, unit and activity are ignored, so no timeout is ever reported. The library calls
     * onCodeAutoRetrievalTimeOut when the timeout ends, and these callbacks have no such method.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{8,15}")) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    // This is a plain FirebaseException, whereas the library reports a malformed
                    // number with FirebaseAuthInvalidCredentialsException.
                    callbacks.onVerificationFailed(new FirebaseException(
                            "The format of the phone number provided is incorrect: it must be in E.164 form."));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.issueCode(verificationId, code);
        Log.i(TAG, "SMS to " + phoneNumber + " (" + auth.getLanguageCode() + "), verification code " + code);
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }
}
