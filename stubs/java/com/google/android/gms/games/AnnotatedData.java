// Stand-in for the annotated load result of the Play Games services v1 library: the loaded data, or null.
package com.google.android.gms.games;

public class AnnotatedData<T> {

    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
