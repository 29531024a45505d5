package com.pelnenix.bearing.game.model;

/**
 * Something a player of the event's game did that can earn an achievement.
 */
public class PlayerAction {

    /**
     * What the player did.
     */
    public enum TriggerName {
        /**
         * Each value can earn one achievement per player; see Player.registerAction.
         */
        VIEW_SCHEDULE
    }

    private final TriggerName triggerName;

    /**
     * A null trigger is accepted here but makes Player.registerAction throw.
     */
    public PlayerAction(TriggerName triggerName) {
        this.triggerName = triggerName;
    }

    public TriggerName getTriggerName() {
        return triggerName;
    }

    @Override
    public String toString() {
        return "PlayerAction{" + triggerName + "}";
    }
}
