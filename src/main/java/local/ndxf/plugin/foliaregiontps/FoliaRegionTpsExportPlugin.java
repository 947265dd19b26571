/*
 * Wires the plugin together on enable: one FoliaRegionAccess feeds a RegionSnapshotService, which
 * backs the regiontps command's executor and tab completer, and the service is closed on disable.
 */
package local.ndxf.plugin.foliaregiontps;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoliaRegionTpsExportPlugin extends JavaPlugin {

    private RegionSnapshotService snapshotService;

    @Override
    public void onEnable() {
        FoliaRegionAccess regionAccess = new FoliaRegionAccess();
        snapshotService = new RegionSnapshotService(this, regionAccess);
        RegionTpsCommand command = new RegionTpsCommand(this, snapshotService);
        PluginCommand pluginCommand = getCommand("regiontps");
        // Enabling fails when the command is not declared.
        if (pluginCommand == null) {
            throw new IllegalStateException("Command regiontps is missing from plugin.yml");
        }
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before assigning the service.
        if (snapshotService != null) {
            snapshotService.close();
        }
    }
}
