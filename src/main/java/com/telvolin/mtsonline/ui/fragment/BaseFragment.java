/*
 * Gives the app's fragments shared plumbing. It provides no-op RequestListener callbacks for
 * subclasses to override, an AsyncRequest presenter bound to this fragment, error display through
 * the hosting BaseActivity, and self-removal. It also sets up a one-level result chain: a child
 * calls notifyParent, and the fragment passed to its setParentFragment receives the code in
 * onResult.
 */
package com.telvolin.mtsonline.ui.fragment;

import android.app.Fragment;

import com.telvolin.mtsonline.network.AsyncRequest;
import com.telvolin.mtsonline.network.RequestListener;
import com.telvolin.mtsonline.ui.BaseActivity;

public abstract class BaseFragment extends Fragment implements RequestListener {

	protected AsyncRequest presenter;
	private BaseFragment parentFragment;

	@Override
	public void onNoNetwork(int type) {
	}

	@Override
	public Object onRequest(int type, Object... params) throws Exception {
		return null;
	}

	@Override
	public void onSuccess(int type, Object... values) {
	}

	@Override
	public void onRequestError(int type, String errorMsg) {
	}

	/**
	 * Detaches any earlier presenter before replacing it, so the old presenter no longer has this
	 * fragment as its listener.
	 */
	protected void initPresenter() {
		if (presenter != null) {
			presenter.setListener(null);
		}

		presenter = new AsyncRequest();
		presenter.setContext(getActivity());
		presenter.setListener(this);
	}

	/**
	 * Requires the hosting activity to be a BaseActivity.
	 */
	protected void showError(int errorno, String msg) {
		((BaseActivity) getActivity()).showError(errorno, msg);
	}

	protected void closeFragment() {
		getFragmentManager().beginTransaction().remove(this).commit();
	}

	/**
	 * Does nothing when no parent was set.
	 */
	protected void notifyParent(int code) {
		if (parentFragment != null) {
			parentFragment.onResult(code);
		}
	}

	public void onResult(int code) {

	}

	public void setParentFragment(BaseFragment fragment) {
		this.parentFragment = fragment;
	}

}
