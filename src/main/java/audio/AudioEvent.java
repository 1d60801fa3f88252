package audio;

/** An event of the audio renderer, such as an underrun, with its value. */
public final class AudioEvent {
    public final String name;
    public final long value;

    public AudioEvent(String name, long value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
