/*
 * Maps trusted-device failures to numeric codes and user-facing text. Constants built with a
 * string resource id read their text through a NXPStringResourceReader when asked, while the
 * others carry a fixed English message.
 */
package kr.co.callalin.npaccount.security.device.internal;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.callalin.core.locale.NXPStringResourceReader;
import com.callalin.npaccount.R;

public enum TrustedDeviceError {
    NEED_TO_LOGIN(5001, R.string.npres_trusted_device_need_to_login), //5001, 로그인이 필요합니다.
    CAN_NOT_REGISTER_ANYMORE(9301, R.string.npres_trusted_device_can_not_register_anymore), //9301, 등록할 수 있는 기기가 더 없습니다.
    GUEST_UNSUPPORTED(9302, R.string.npres_trusted_device_does_not_support_guest_account), //9302, 게스트 계정을 지원하지 않습니다.
    URL_ENCODING_FAILED(9303, "Failed to URL encoding"), //9303, URL을 인코딩 할 수 없습니다.
    INTERNAL_ERROR(9304, "Internal Error"); //9304, 앱 내부 에러

    public final int code;

    @StringRes
    private final int messageResourceId;
    private final String message;

    TrustedDeviceError(int code, @StringRes int messageResourceId) {
        this.code = code;
        this.messageResourceId = messageResourceId;
        // This empty message is not returned, because a resource-backed constant's id is not -1.
        this.message = "";
    }

    TrustedDeviceError(int code, @NonNull String message) {
        this.code = code;
        // -1 marks that no string resource exists, and getMessage checks for it to return the
        // fixed text instead.
        this.messageResourceId = -1;
        this.message = message;
    }

    @NonNull
    public String getMessage(@NonNull NXPStringResourceReader resourceReader) {
        // For example, INTERNAL_ERROR returns "Internal Error" without touching the reader,
        // whereas NEED_TO_LOGIN asks the reader for its localized string.
        if (messageResourceId == -1) {
            return message;
        } else {
            return resourceReader.getString(messageResourceId);
        }
    }
}
