/*
 * Builds one list row per answer option of a question from the caller's list of string maps and a
 * question type code. getView picks text or image content by type ("0" and "1" text, "2" and "3"
 * image). It then shows a radio button for single choice ("0" and "2") or a check box for multiple
 * choice ("1" and "3"), checking it and tinting the row when the option's status is not "0".
 * GetDetailList returns the same list the adapter was given, so status changes a caller makes
 * there show on the next getView.
 */
package net.fenlalor.cloudapp.study;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.tool.ImageLoader;

/**
 * 试题选项的列表适配器
 *
 */
public class QuestionOptionAdapter extends BaseAdapter {
	
	/**
	 * Row labels picked by position: row 0 shows "A.", row 2 shows "C.".
	 */
	private static String[] indexArray = {"A.", "B.", "C.", "D.", "E.", "F.", "G.", "H.", "I.", "J.", "K."};	
	
	private Context           mContext;
	/**
	 * Each map is one option: "optionContent" is the option text for text types or an image URL
	 * for image types, and "optionStatus" is "0" when the option is not chosen and any other value
	 * when it is.
	 */
	private List<Map<String, String>> detailList;
	private String questionType;

	
	public QuestionOptionAdapter(Context mContext, List<Map<String, String>> detailList, String questionType) {
		super();
		this.mContext = mContext;
		this.detailList = detailList;
		this.questionType = questionType;
	}

    public List<Map<String, String>> GetDetailList() {
        return detailList;
    }

	@Override
	public int getCount() {
		return detailList.size();
	}

	@Override
	public Object getItem(int position) {
		return detailList.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Shared across rows and overwritten on every getView call, so after a redraw they hold the
	 * widgets of whichever row was built last.
	 */
	private RadioButton questionOptionRadioButton;
	private CheckBox questionOptionCheckBox;
	private LinearLayout questionOptionLayout;
	
	/**
	 * 根据试题类型显示文本或图片选项，以及单选或多选控件
	 * 类型：0 文本单选，1 文本多选，2 图片单选，3 图片多选
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not used, so no checked state
		// or visibility carries over from a recycled row.
		View v = LayoutInflater.from(mContext).inflate(R.layout.question_option_list_item, null);
		TextView questionOptionIndex = (TextView) v.findViewById(R.id.question_option_index);
		questionOptionLayout = (LinearLayout) v.findViewById(R.id.question_option_layout);
		
		questionOptionIndex.setText(indexArray[position]);
		//判断是文本类型还是图片类型
		if("0".equals(questionType) || "1".equals(questionType))
		{
			TextView questionOptionContent = (TextView) v.findViewById(R.id.question_option_content);
			ImageView questionOptionImage = (ImageView) v.findViewById(R.id.question_option_image);
			questionOptionImage.setVisibility(View.GONE);
			questionOptionContent.setVisibility(View.VISIBLE);
			questionOptionContent.setText(detailList.get(position).get("optionContent"));
		}
		else if("2".equals(questionType) || "3".equals(questionType))
		{
			ImageView questionOptionImage = (ImageView) v.findViewById(R.id.question_option_image);
			TextView questionOptionContent = (TextView) v.findViewById(R.id.question_option_content);
			questionOptionContent.setVisibility(View.GONE);
			questionOptionImage.setVisibility(View.VISIBLE);
			// 显示图片
			String url = detailList.get(position).get("optionContent");
			ImageLoader imageLoader = new ImageLoader(mContext);
			imageLoader.DisplayImage(url, questionOptionImage);
			System.out.println(url);
			// setOnClickListener makes the view clickable, so the setClickable(false) below must
			// come after this call to take effect.
			questionOptionImage.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) 
				{
					Toast.makeText(mContext, "点击图片:" + v.getTag(), Toast.LENGTH_SHORT).show();
				}
			});
			// The tap goes on to the row, which chooses the option.
			questionOptionImage.setClickable(false);
        }
		// This second check picks the control independently of the content: single choice for "0"
		// and "2", multiple choice for "1" and "3"; a type outside "0" to "3" leaves both controls
		// and both content views as the layout defines them.
		if(questionType.equals("0") || questionType.equals("2") )
		{
			questionOptionRadioButton = (RadioButton) v.findViewById(R.id.question_option_radiobutton);
			questionOptionRadioButton.setVisibility(View.VISIBLE);
			// Status "0" gives an unchecked control on white; any other status, for example "1",
			// gives a checked control on the blueLight background.
			if(detailList.get(position).get("optionStatus").equals("0"))
			{
				questionOptionRadioButton.setChecked(false);
				questionOptionLayout.setBackgroundResource(R.color.white);
			}
			else
			{
				questionOptionRadioButton.setChecked(true);
				questionOptionLayout.setBackgroundResource(R.color.blueLight);
			}
		}
		else if(questionType.equals("1") || questionType.equals("3"))
		{						
			questionOptionCheckBox = (CheckBox) v.findViewById(R.id.question_option_checkbox);
			questionOptionCheckBox.setVisibility(View.VISIBLE);
			if(detailList.get(position).get("optionStatus").equals("0"))
			{
				questionOptionCheckBox.setChecked(false);
				questionOptionLayout.setBackgroundResource(R.color.white);
			}
			else
			{
				questionOptionCheckBox.setChecked(true);
				questionOptionLayout.setBackgroundResource(R.color.blueLight);
			}
		}
		return v;
	}
}
