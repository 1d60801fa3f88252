package app.task;

/** An analytics event without a payload, told apart by its kind. */
public final class CacheContinuation {
    public final int kind;

    public CacheContinuation(int kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        return "event kind " + kind;
    }
}
