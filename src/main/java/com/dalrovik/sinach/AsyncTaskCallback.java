/*
 * Lets a background task report progress and its final result, both of type T.
 */
package com.dalrovik.sinach;

// Callback of a background task: its result and its progress
public interface AsyncTaskCallback<T> {

	void onPostExecute(T result);

	void setDownloadProgress(T progress);
}
