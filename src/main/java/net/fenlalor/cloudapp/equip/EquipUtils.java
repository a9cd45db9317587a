/*
 * Maps a result code string to the drawable that shows it.
 */
package net.fenlalor.cloudapp.equip;

import net.fenlalor.cloudapp.R;

public class EquipUtils {

	/**
	 * "0" gives negative, "2" crowded, "3" and "5" empty, "7" qcsuccess and "8" qcfailed. "1", "4"
	 * and "6" keep the positive default, and any other value, including null, gives empty.
	 */
	public static int getDrawableIdByResult(String result)
	{
		int resultId = R.drawable.item_result_positive;
		if("0".equals(result))
		{
			resultId = R.drawable.item_result_negative;
		}else if("1".equals(result)){
			resultId = resultId;
		}else if("2".equals(result)){
			resultId = R.drawable.item_result_crowded;
		}else if("3".equals(result)){
			resultId = R.drawable.item_result_empty;
		}else if("4".equals(result)){
			resultId = resultId;
		}else if("5".equals(result)){
			resultId = R.drawable.item_result_empty;
		}else if("6".equals(result)){
			resultId = resultId;
		}else if("7".equals(result)){
			resultId = R.drawable.item_result_qcsuccess;
		}else if("8".equals(result)){
			resultId = R.drawable.item_result_qcfailed;
		}else{
			resultId = R.drawable.item_result_empty;
		}
		
		
		return resultId;
	}
}
