// Stand-in for Firebase Auth's AuthResult (com.google.firebase.auth), which is not served here:
// the result of a successful FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

/** A successful sign-in. */
public interface AuthResult {
}
