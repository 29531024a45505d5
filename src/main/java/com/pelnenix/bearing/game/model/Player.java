package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.EnumSet;
import java.util.Set;

/**
 * The player of an event's game: the user of the selected event and the actions that earned an
 * achievement so far. One player is current at a time; it starts afresh when it is loaded, e.g.
 * after the user signs out.
 */
public class Player {

    private static final String TAG = Player.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    private static Player currentPlayer;

    private final String eventOid;
    /**
     * An EnumSet holds each trigger once, so each action earns an achievement at most once per
     * player.
     */
    private final Set<PlayerAction.TriggerName> achievedTriggers = EnumSet.noneOf(PlayerAction.TriggerName.class);

    /**
     * Package-private: outside this package a player comes only from loadCurrentPlayer.
     */
    Player(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * Forgets the current player.
     */
    public static synchronized void clearCurrentPlayer(ContentResolver contentResolver) {
        // getCurrentPlayer returns null until loadCurrentPlayer runs again.
        currentPlayer = null;
    }

    /**
     * Makes a new player for the event the current one; with no event there is no current player.
     */
    public static synchronized void loadCurrentPlayer(ContentResolver contentResolver, String eventOid) {
        // Always a new player, even for the same event, so the achievements recorded before are
        // dropped. Null and "" both leave no player.
        currentPlayer = TextUtils.isEmpty(eventOid) ? null : new Player(eventOid);
    }

    /**
     * @return the current player, or null when none is loaded
     */
    public static synchronized Player getCurrentPlayer() {
        return currentPlayer;
    }

    public String getEventOid() {
        return eventOid;
    }

    /**
     * Records the action. Returns true when it earns an achievement, i.e. the player had not done
     * it before.
     */
    public synchronized boolean registerAction(PlayerAction action) {
        // add returns false for a trigger already in the set; a null trigger name throws
        // NullPointerException. EnumSet is not thread-safe, hence the lock on the player.
        boolean achieved = achievedTriggers.add(action.getTriggerName());
        if (DEBUG) {
            CCLogger.log(TAG, "registerAction", action + (achieved ? " earned an achievement" : " already achieved") + " in event " + eventOid);
        }
        return achieved;
    }
}
