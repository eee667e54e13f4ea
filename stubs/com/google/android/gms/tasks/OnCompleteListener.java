// Stand-in for play-services-tasks' OnCompleteListener (not served by any registry): told when a Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
