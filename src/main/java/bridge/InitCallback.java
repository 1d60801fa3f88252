package bridge;

/** Told when an SDK's initialization has finished. */
public interface InitCallback {
    void onInitialized();
}
