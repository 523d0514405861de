/*
 * Holds the minimum SDK level that the data binding runtime reads as a constant.
 */
package android.databinding;

/**
 * The binding compiler generates this class in the app; ViewDataBinding reads TARGET_MIN_SDK
 * (the app's minSdkVersion) when it loads.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
}
