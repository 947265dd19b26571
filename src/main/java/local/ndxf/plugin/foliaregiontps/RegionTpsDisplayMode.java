/*
 * Lists the output formats the display stage accepts, each tied to the word typed after display.
 */
package local.ndxf.plugin.foliaregiontps;

enum RegionTpsDisplayMode {
    TEXT("text"),
    JSON("json"),
    TELLRAW("tellraw");

    private final String argument;

    RegionTpsDisplayMode(String argument) {
        this.argument = argument;
    }

    String argument() {
        return argument;
    }

    /**
     * Compares case-insensitively, so JSON and Json both give JSON; null or an unknown word gives
     * null, which the parser reports as an error.
     */
    static RegionTpsDisplayMode fromArgument(String argument) {
        if (argument == null) {
            return null;
        }
        for (RegionTpsDisplayMode mode : values()) {
            if (mode.argument.equalsIgnoreCase(argument)) {
                return mode;
            }
        }
        return null;
    }
}
