package net.fenlalor.cloudapp.home;

import android.widget.BaseAdapter;

/**
 * Adapter of a horizontal list. The code only declares a field of this type (SquareFragment) and
 * never builds one, so it adds nothing to BaseAdapter.
 */
public abstract class HorizontalListViewAdapter extends BaseAdapter {
}
