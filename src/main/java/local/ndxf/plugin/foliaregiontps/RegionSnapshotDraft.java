/*
 * Pairs a region key with its entry, before players are attached.
 */
package local.ndxf.plugin.foliaregiontps;

record RegionSnapshotDraft(RegionKey key, RegionSnapshot.RegionEntry entry) {
}
