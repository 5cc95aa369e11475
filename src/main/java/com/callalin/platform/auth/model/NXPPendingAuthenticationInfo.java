/*
 * Parcelable holder that lets an unfinished login cross Activity or process boundaries. The two
 * public constructors cover its two cases. In the first, a withdrawal is pending: the expiry is
 * set and the member fields are null or 0. In the second, a member must be resolved: the member
 * fields are set and the expiry is 0. Both pass through one private constructor. writeToParcel
 * flattens the nested credential into its four fields, and CREATOR reads every field back in the
 * same order into a new NXPProviderAuthenticationInfo.
 */
package com.callalin.platform.auth.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A login the server answered but did not finish (withdrawal in progress, npsn to resolve,
 * inactive account, ...). It carries the credential so the login can be completed later.
 */
public class NXPPendingAuthenticationInfo implements Parcelable {

    public final NXPProviderAuthenticationInfo providerAuthenticationInfo;
    public final long withdrawExpiresIn;
    public final String memberId;
    public final long npSN;
    public final int memberType;
    public final int errorCode;

    public NXPPendingAuthenticationInfo(NXPProviderAuthenticationInfo info, long withdrawExpiresIn, int errorCode) {
        this(info, withdrawExpiresIn, null, 0, 0, errorCode);
    }

    public NXPPendingAuthenticationInfo(NXPProviderAuthenticationInfo info, String memberId, long npSN,
                                        int memberType, int errorCode) {
        this(info, 0, memberId, npSN, memberType, errorCode);
    }

    private NXPPendingAuthenticationInfo(NXPProviderAuthenticationInfo info, long withdrawExpiresIn, String memberId,
                                         long npSN, int memberType, int errorCode) {
        this.providerAuthenticationInfo = info;
        this.withdrawExpiresIn = withdrawExpiresIn;
        this.memberId = memberId;
        this.npSN = npSN;
        this.memberType = memberType;
        this.errorCode = errorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // providerAuthenticationInfo must be non-null here. Parcel reads are positional, so this
        // write order must match createFromParcel exactly.
        dest.writeInt(providerAuthenticationInfo.loginType);
        dest.writeString(providerAuthenticationInfo.id);
        // writeCharArray accepts null, and createCharArray gives null back for it, so a missing
        // password survives the round trip.
        dest.writeCharArray(providerAuthenticationInfo.password);
        dest.writeString(providerAuthenticationInfo.emailId);
        dest.writeLong(withdrawExpiresIn);
        dest.writeString(memberId);
        dest.writeLong(npSN);
        dest.writeInt(memberType);
        dest.writeInt(errorCode);
    }

    public static final Creator<NXPPendingAuthenticationInfo> CREATOR = new Creator<NXPPendingAuthenticationInfo>() {
        @Override
        public NXPPendingAuthenticationInfo createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so these nested reads use up the parcel
            // in the order writeToParcel wrote it; reordering any argument would shift every later
            // field.
            NXPProviderAuthenticationInfo info = new NXPProviderAuthenticationInfo(in.readInt(), in.readString(),
                    in.createCharArray(), in.readString());
            return new NXPPendingAuthenticationInfo(info, in.readLong(), in.readString(), in.readLong(),
                    in.readInt(), in.readInt());
        }

        @Override
        public NXPPendingAuthenticationInfo[] newArray(int size) {
            return new NXPPendingAuthenticationInfo[size];
        }
    };
}
