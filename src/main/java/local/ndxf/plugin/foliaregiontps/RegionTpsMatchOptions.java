/*
 * Holds the match stage flags -i, -v and -o; DEFAULT has all three off.
 */
package local.ndxf.plugin.foliaregiontps;

record RegionTpsMatchOptions(boolean ignoreCase, boolean invertSelection, boolean onlyMatching) {
    static final RegionTpsMatchOptions DEFAULT = new RegionTpsMatchOptions(false, false, false);
}
