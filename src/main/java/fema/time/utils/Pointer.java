package fema.time.utils;

/**
 * Mutable holder, so a method can hand a value back through a parameter.
 */
public class Pointer<T> {
    public T value;

    public Pointer(T value) {
        this.value = value;
    }

    public Pointer() {
    }
}
