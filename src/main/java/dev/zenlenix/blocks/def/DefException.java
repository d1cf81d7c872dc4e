/*
 * Signals a definition that cannot be built; DefFiles logs its message and skips only that block.
 */
package dev.zenlenix.blocks.def;

/**
 * A definition problem this entry cannot be built from; carries no stack trace.
 */
public final class DefException extends RuntimeException {
    public DefException(String message) {
        super(message, null, false, false);
    }
}
