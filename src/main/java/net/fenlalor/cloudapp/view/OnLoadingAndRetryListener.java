package net.fenlalor.cloudapp.view;

import android.view.View;

/**
 * Hooks for the views of a LoadingAndRetryManager: the caller wires its retry button (id
 * id_btn_retry) here.
 */
public abstract class OnLoadingAndRetryListener {

	public abstract void setRetryEvent(View retryView);
}
