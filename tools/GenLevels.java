/**
 * Writes the level packs; filled by the level world.
 */
public class GenLevels { static void write(String dir) throws Exception { } }
