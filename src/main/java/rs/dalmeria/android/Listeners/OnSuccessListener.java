/*
 * Callback that receives one result of type T when an operation succeeds.
 */
package rs.dalmeria.android.Listeners;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
