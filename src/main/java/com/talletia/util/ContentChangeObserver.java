/*
 * Relays each ContentObserver change, with its Uri when the platform supplies one, first to an
 * optional listener and then to the onContentChanged hook.
 */
package com.talletia.util;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * Forwards content changes to a listener and to {@link #onContentChanged}.
 *
 */
public class ContentChangeObserver extends ContentObserver {
	private Context context;
	private Handler handler;
	private OnChangeListener listener;
	
	public ContentChangeObserver(Context context, Handler handler) {
		super(handler);
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		// The single-argument form forwards with a null Uri, so both platform callbacks reach the
		// listener and the hook exactly once.
		onChange(selfChange, null);
	}
	
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		if (listener != null) {
			listener.onChange2(selfChange, uri);
		}
		onContentChanged(selfChange, uri, handler);
	}

	/**
	 * No-op by default; subclasses override it and receive the handler given to the constructor.
	 */
	protected void onContentChanged(boolean selfChange, Uri uri, Handler handler) {}
	
	public void setListener(OnChangeListener listener) {
		this.listener = listener;
	}

	public interface OnChangeListener {
		void onChange2(boolean selfChange, Uri uri);
	}
}
