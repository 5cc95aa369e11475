package androidx.databinding;

/**
 * Binding component of the app. No binding adapter in the app needs a component instance, so it
 * declares no getters.
 */
public interface DataBindingComponent {
}
