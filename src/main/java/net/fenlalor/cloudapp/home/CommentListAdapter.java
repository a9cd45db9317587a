/*
 * Renders each comment map into a single TextView line. A plain comment reads "name : content",
 * and a reply reads "name 回复 replyName : content". Clickable spans over the names open
 * DynamicActivity with that user's id. In anonymous mode, a commenter with userRoleId "4" is shown
 * as "匿名", and clicking that name does nothing. The fields allComment, color_num, send and receive
 * are per-row scratch values that getView resets each time.
 */
package net.fenlalor.cloudapp.home;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.view.NoLineClickableSpan;
import net.fenlalor.cloudapp.view.TextViewFixTouchConsume;

public class CommentListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * 总数据
     */
    private List<Map<String, String>> detailList;
    private TextView commentName = null;
    private StringBuilder allComment;
    /**
     * -1 means no cap. After setCount(n), only the first n rows are shown, so n must not exceed
     * the list size or the lookups by position fail.
     */
    private int count = -1;
    private int color_num = -1;
    private boolean isAnonymous = false;
    int send;//发送评论用户的名字颜色截止开始位置
    int receive;//被回复发送评论用户的名字颜色截止开始位置

    public CommentListAdapter(Context context, List<Map<String, String>> list,boolean isAnonymous)
    {
        super();
        this.mContext = context;
        this.detailList = list;
        this.isAnonymous = isAnonymous;
    }

    @Override
    public int getCount()
    {
    	return count != -1 ? count : detailList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return detailList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void setCount(int count){
        this.count = count;
    }
    
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        if (convertView == null)
        {
            // The layout is inflated without a parent, so its root layout params are not applied
            // against the list.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.new_comment_list_item, null);
        }

        final int temp_position = position;
        // These shared fields are reset because they still hold values from the previous row.
        color_num =0;
        send =0;
        receive =0;
        allComment = new StringBuilder();
        commentName = (TextView) convertView.findViewById(R.id.comment_name);

        // 给昵称添加点击事件
        if (isAnonymous && detailList.get(position).get("userRoleId").toString().equals("4")) {
            allComment.append("匿名");
        }else {
            allComment.append(detailList.get(position).get("commentName").toString());
        }
        color_num = color_num + allComment.length();
        // send is the length of the shown name and is the end of the sender span. For example,
        // "Ann" gives send 3.
        send = color_num;
        NoLineClickableSpan clickableSpanSend = new NoLineClickableSpan() {

            @Override
            public void onClick(View widget) {
                // An anonymous name's click is deliberately swallowed, so it never reveals
                // commentUserId.
                if (isAnonymous && detailList.get(position).get("userRoleId").toString().equals("4")) {
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("userId", detailList.get(temp_position).get("commentUserId".toString())); 
                    intent.setClass(mContext, DynamicActivity.class);
                    mContext.startActivity(intent);
                }
            }
        };
        
        NoLineClickableSpan clickableSpanReceive = new NoLineClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(); 
                intent.putExtra("userId", detailList.get(temp_position).get("replyUserId".toString()));
                intent.setClass(mContext, DynamicActivity.class);
                mContext.startActivity(intent);
            }
        };
        // 添加评论内容
        // 1代表是回复
        if("1".equalsIgnoreCase(detailList.get(position).get("type").toString())) {
            allComment.append(" 回复 ").append(detailList.get(position).get("replyName").toString()).append(" : ");
            // Worked reply example: name "Ann" and replyName "Bo" give color_num 3 + 2 + 7 = 12
            // and receive 9. The text "Ann 回复 Bo : " puts "Bo" at 7..9, which is send + 4 to
            // receive.
            color_num = color_num + detailList.get(position).get("replyName").toString().length();
            color_num = color_num +7;
            receive = color_num -3;
        }else {
            allComment.append(" : ");
            // For a plain comment, receive ends up equal to send. It is not used, because only
            // replies get a second span.
            color_num = color_num +3;
            receive = color_num -3;
        }
        // 添加评论内容
        allComment.append(detailList.get(position).get("commentContent").toString());
        SpannableString style=new SpannableString(allComment);
        style.setSpan(clickableSpanSend, 0, send, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if("1".equalsIgnoreCase(detailList.get(position).get("type").toString())) {
            // The start offset skips the four characters of " 回复 ", so the span covers only the
            // replied-to name.
            style.setSpan(clickableSpanReceive,send+4,receive,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        commentName.setText(style);
        commentName.setLinkTextColor(mContext.getResources().getColor(R.color.comment_master)); // 设置连接字体的颜色
        // The custom movement method delivers clicks to the spans. The TextView itself is then
        // made non-focusable, non-clickable and non-long-clickable.
        commentName.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod .getInstance_2()); // 开始响应点击事件
        commentName.setFocusable(false);
        commentName.setClickable(false);
        commentName.setLongClickable(false);
        return convertView;
        
    }
}
