package kr.co.callalin.npaccount.listener;

/**
 * Completion signal without a value.
 */
@FunctionalInterface
public interface AsyncEmptyCallback {
    void onComplete();
}
