package net.fenlalor.cloudapp.home;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Rows of the message filter popup (id, name), shown like the other popup menus.
 */
public class ScreenNoticeAdapter extends EquipMoreAdapter {

	public ScreenNoticeAdapter(Context context, List<Map<String, String>> list) {
		super(context, list);
	}
}
