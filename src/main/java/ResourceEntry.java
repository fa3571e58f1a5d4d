/**
 * Pairs a resource name with its type, both fixed when made.
 */
public final class ResourceEntry {
    final String resource;
    final String type;

    ResourceEntry(String resource, String type) {
        this.resource = resource;
        this.type = type;
    }
}
