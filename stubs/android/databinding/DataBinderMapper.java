// Stand-in for the class the data binding compiler generates for an app (no compiler runs in this
// build). ViewDataBinding's static initializer reads TARGET_MIN_SDK, the app's minSdkVersion.
package android.databinding;

class DataBinderMapper {

    static final int TARGET_MIN_SDK = 16;
}
