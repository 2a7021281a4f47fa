// Stand-in for the Facebook SDK's FacebookCallback: the outcome of a login or share.
package com.facebook;

public interface FacebookCallback<T> {

	public void onSuccess(T result);

	public void onCancel();

	public void onError(FacebookException error);
}
