package mapcontrol;

/**
 * Controls the view of the map the live markers are shown on.
 */
public interface MapController {
}
