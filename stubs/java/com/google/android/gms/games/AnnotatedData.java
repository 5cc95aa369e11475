// Stand-in for com.google.android.gms.games.AnnotatedData (games library, v1): the loaded data, or null.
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
