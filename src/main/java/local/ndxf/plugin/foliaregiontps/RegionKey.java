/*
 * Map key pairing a world key with a region id.
 */
package local.ndxf.plugin.foliaregiontps;

record RegionKey(String worldKey, long regionId) {
}
