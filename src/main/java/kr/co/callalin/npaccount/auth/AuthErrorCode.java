package kr.co.callalin.npaccount.auth;

/**
 * Error codes of the auth flows that are not platform server results.
 */
public enum AuthErrorCode {
    /** The simple sign-up page refused the id or password entered there. */
    InvalidSignUpCredentials(2107);

    public final int value;

    AuthErrorCode(int value) {
        this.value = value;
    }
}
