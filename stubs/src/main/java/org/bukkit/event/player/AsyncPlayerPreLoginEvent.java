/* Stand-in for the Bukkit API: a player tries to join; a listener may refuse the login. */
package org.bukkit.event.player;

import java.util.UUID;

public class AsyncPlayerPreLoginEvent {

    public enum Result {
        /**
         * Bukkit also has KICK_FULL and KICK_OTHER.
         */
        ALLOWED, KICK_BANNED, KICK_WHITELIST
    }

    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }

    public Result getLoginResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }
}
