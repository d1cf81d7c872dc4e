// Stand-in for the Bukkit server API (org.bukkit), for running HyperBlocks here: only the members
// it calls.
package org.bukkit;

/** A note block's note, 0 to 24. */
public final class Note {
    private final byte note;

    public Note(int note) {
        if (note < 0 || note > 24) throw new IllegalArgumentException("The note must be from 0 to 24");
        this.note = (byte) note;
    }

    public byte getId() { return note; }
}
