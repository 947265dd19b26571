/*
 * Decides whether a command sender may run the command by checking a single permission node; a
 * null sender throws NullPointerException.
 */
package local.ndxf.plugin.foliaregiontps;

import java.util.Objects;

import org.bukkit.command.CommandSender;

final class RegionTpsPermissionPolicy {
    static final String PERMISSION_NODE = "regiontps.command";

    private RegionTpsPermissionPolicy() {
    }

    static boolean canUse(CommandSender sender) {
        return Objects.requireNonNull(sender, "sender").hasPermission(PERMISSION_NODE);
    }
}
