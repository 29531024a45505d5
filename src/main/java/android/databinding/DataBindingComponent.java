package android.databinding;

/**
 * The component the binding classes are handed, as the data-binding compiler generates it. It is
 * empty: the app's layouts use only static binding adapters, so no adapter instances are needed.
 */
public interface DataBindingComponent {
}
