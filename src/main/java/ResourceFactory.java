/**
 * Builds ResourceEntry objects from a name and type, and holds a shared GameState.
 */
public final class ResourceFactory {
	public static GameState sharedDisplay;
	private ResourceFactory() {}

    public static ResourceEntry createResource(String resource, String type) {
        return new ResourceEntry(resource, type);
    }
}
