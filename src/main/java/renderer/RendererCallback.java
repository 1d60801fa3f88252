package renderer;

/** A renderer's callback, through which the renderer's events are dispatched. */
public final class RendererCallback {
    public final Object renderer;

    public RendererCallback(Object renderer) {
        this.renderer = renderer;
    }
}
