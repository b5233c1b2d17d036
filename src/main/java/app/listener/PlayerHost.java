package app.listener;

/**
 * The activity that hosts the player fragment.
 */
public interface PlayerHost {
}
