package app.util;

/**
 * Marker of PackageUtils, the package and activity lookups.
 */
public interface PackageApi {
}
