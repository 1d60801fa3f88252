package player;

/** A decoder's counters; their updates are made under the instance's lock. */
public final class DecoderStats {
}
