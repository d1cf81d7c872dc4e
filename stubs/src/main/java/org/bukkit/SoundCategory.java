// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit;

public enum SoundCategory { RECORDS, BLOCKS }
