package kr.co.callalin.npaccount.auth.request.model;

/**
 * Optional part of the sign-in body: the id as the user typed it, sent as "memberId".
 */
public class NXToySignInRequestOptionalBody {

    public final String memberId;

    public NXToySignInRequestOptionalBody(String memberId) {
        this.memberId = memberId;
    }
}
