// Stand-in for Firebase Auth's PhoneAuthCredential (com.google.firebase.auth): a verification id with the
// code typed for it, made by PhoneAuthProvider.getCredential.
package com.google.firebase.auth;

/** What FirebaseAuth.signInWithCredential checks. */
public final class PhoneAuthCredential {
    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
