package callbacks;

/**
 * Callback run when a requested permission was granted.
 */
public abstract class DataOutput {
    public abstract void onGranted();
}
