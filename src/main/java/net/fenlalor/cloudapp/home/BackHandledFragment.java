package net.fenlalor.cloudapp.home;

import android.app.Fragment;

/** A fragment of MainActivity that gets the back press first while it is shown. */
public abstract class BackHandledFragment extends Fragment {

	protected abstract boolean onBackPressed();

	@Override
	public void onStart() {
		super.onStart();
		((BackHandledInterface) getActivity()).setSelectedFragment(this);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			((BackHandledInterface) getActivity()).setSelectedFragment(this);
		}
	}
}
