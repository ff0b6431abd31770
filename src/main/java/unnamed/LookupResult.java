package unnamed;

/**
 * The track info a lookup found.
 */
public class LookupResult extends StreamInfo {
}
