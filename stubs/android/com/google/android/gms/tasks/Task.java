// Stand-in for com.google.android.gms.tasks.Task: a task completed with its result (made by
// Tasks.forResult); success listeners get the result on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

	private final TResult result;

	Task(TResult result) {
		this.result = result;
	}

	public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSuccess(result);
			}
		});
		return this;
	}
}
