// Stand-in for the interface the data binding compiler generates for an app (no compiler runs in
// this build). The app has no binding adapters, so it has no members.
package android.databinding;

public interface DataBindingComponent {
}
