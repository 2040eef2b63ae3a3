// Stand-in for Google Play services tasks (com.google.android.gms.tasks), part of the closed Play services.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
