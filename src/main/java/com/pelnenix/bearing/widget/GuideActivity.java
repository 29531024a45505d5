package com.pelnenix.bearing.widget;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the selected event's guide. It records the player's actions for the event's game
 * when the game is on (the app feature "game" and the event's feature).
 */
public class GuideActivity extends BaseDrawerActivity {

    private static final String TAG = GuideActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    /**
     * Actions that came while a dialog (such as the login prompt) was showing.
     */
    private final List<PlayerAction> deferredPlayerActions = new ArrayList<PlayerAction>();

    /**
     * Records that the player did the action. While a dialog shows, the action waits for
     * {@link #dispatchDeferredPlayerActions()}. Nothing happens when the game is off.
     */
    public void registerPlayerAction(PlayerAction.TriggerName triggerName) {
        // Both switches must be on. Otherwise the action is neither recorded nor queued, so
        // nothing waits for a later dispatch.
        if (!ApplicationSettings.isFeatureEnabled("game") || !Event.isFeatureEnabled(Event.Feature.GAME)) {
            return;
        }
        PlayerAction action = new PlayerAction(triggerName);
        if (isDialogShowing()) {
            if (DEBUG) {
                CCLogger.log(TAG, "registerPlayerAction", "deferred " + action);
            }
            deferredPlayerActions.add(action);
        } else {
            dispatchPlayerAction(action);
        }
    }

    /**
     * Records the actions that waited, in the order they came.
     */
    public void dispatchDeferredPlayerActions() {
        // Empties the list before recording from a copy, so each waiting action is recorded once
        // even if this is called again, and the list is not iterated while it is being changed.
        List<PlayerAction> actions = new ArrayList<PlayerAction>(deferredPlayerActions);
        deferredPlayerActions.clear();
        for (PlayerAction action : actions) {
            dispatchPlayerAction(action);
        }
    }

    private void dispatchPlayerAction(PlayerAction action) {
        String eventOid = Event.getSelectedEventOid();
        Player player = Player.getCurrentPlayer();
        // The cached player may be missing or belong to another event, so it is reloaded for the
        // selected event. If there is still no player, the action is dropped.
        if (player == null || !player.getEventOid().equals(eventOid)) {
            Player.loadCurrentPlayer(getContentResolver(), eventOid);
            player = Player.getCurrentPlayer();
        }
        if (player != null) {
            player.registerAction(action);
        }
    }

    private boolean isDialogShowing() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Only an added dialog fragment that actually shows as a dialog defers actions; a
            // DialogFragment embedded as a plain fragment does not.
            if (fragment instanceof DialogFragment && fragment.isAdded() && ((DialogFragment) fragment).getShowsDialog()) {
                return true;
            }
        }
        return false;
    }
}
