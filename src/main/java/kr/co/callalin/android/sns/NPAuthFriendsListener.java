package kr.co.callalin.android.sns;

import java.util.List;

/**
 * Result callback of a friends query: an error code, a message, whether more pages follow and the friends found.
 */
public interface NPAuthFriendsListener {
    void onResult(int code, String message, boolean hasNext, List<?> friends);
}
