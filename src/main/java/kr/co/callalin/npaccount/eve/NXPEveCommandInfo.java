/*
 * Holds the three game-side identifiers an Eve command needs (server, user and character), exposes
 * them through getters and prints them together in toString.
 */
package kr.co.callalin.npaccount.eve;

import androidx.annotation.NonNull;

public class NXPEveCommandInfo {
    /**
     * 유저가 플레이하는 게임서버를 식별하는 아이디
     */
    private String gameServerID;

    /**
     * 게임 내 유저를 식별하는 아이디
     */
    private String gameUserID;

    /**
     * 게임 내 캐릭터를 식별하는 아이디
     */
    private String gameCharacterID;

    /**
     * The fields are set only here and have no setters, so an instance never changes after
     * construction.
     */
    public NXPEveCommandInfo(@NonNull String gameServerID, @NonNull String gameUserID, @NonNull String gameCharacterID) {
        this.gameServerID = gameServerID;
        this.gameUserID = gameUserID;
        this.gameCharacterID = gameCharacterID;
    }

    @NonNull
    public String getGameServerID() {
        return gameServerID;
    }

    @NonNull
    public String getGameUserID() {
        return gameUserID;
    }

    @NonNull
    public String getGameCharacterID() {
        return gameCharacterID;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints all three identifiers in plain form, unlike NXPEveInfo, which hides its JSON
        // fields.
        return "NXPEveCommandInfo { " +
                "gameServerID:" + gameServerID + ", " +
                "gameUserID:" + gameUserID + "," +
                "gameCharacterID:" + gameCharacterID +
                " }";
    }
}
