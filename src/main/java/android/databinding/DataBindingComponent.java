package android.databinding;

/**
 * The binding compiler generates this interface in the app; this app's layouts use no binding
 * adapters, so it has no members.
 */
public interface DataBindingComponent {
}
