/*
 * Full-width popup that shows a fixed list of eleven labels and reports taps to the listener
 * passed in. The constructor inflates the popup layout and fills its list through an inner adapter
 * that reads the static label array. It caps the list height at five rows, measured from the first
 * row, and sets a translucent dark background. The popup is focusable, and a touch released above
 * the pop_layout child dismisses it.
 */
package net.fenlalor.cloudapp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.fenlalor.cloudapp.R;

public class SelectProfessorPopWindow extends PopupWindow{
	
	/**
	 * Row labels: the adapter's count and each row's text come from here, so a list position
	 * indexes this array directly.
	 */
	private static String[] PROFESSOR = {
		"全科","血液","尿液","骨髓","寄生虫（粪及其他）","胸液/腹液/心包积液","脑髓液","肺泡灌洗液","关节腔积液","腹透液","其他"};

	private ListView mListView = null;
	private View mProfessorView = null;
	private Context mContext;
	private SimpleProfessorAdapter adapter = null;
	
	private View listItem = null;
	/**
	 * Pixel height of a single row, taken from the first row; stays 0 until the constructor
	 * measures it.
	 */
	private int itemHeight = 0;

	public SelectProfessorPopWindow( Activity context, AdapterView.OnItemClickListener listener){
		super(context);
		
		mContext = context;
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mProfessorView = mInflater.inflate(R.layout.select_professor_window, null);
		mListView = (ListView) mProfessorView.findViewById(R.id.select_professor);
		
		adapter = new SimpleProfessorAdapter( mContext );
		
		mListView.setAdapter(adapter);
		// With no divider, the divider height used in the height formula below is 0.
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
        mListView.setOnItemClickListener( listener );
        
        // Limit the list height to five items
        if ( adapter != null ) {
        	// A spare row for position 0 is built only to be measured and is never added to the
        	// list; this requires at least one label.
        	listItem = adapter.getView(0, null, mListView);
        	
        	// measure(0, 0) passes UNSPECIFIED specs, so the row reports its natural height.
        	listItem.measure(0, 0);
        	itemHeight = listItem.getMeasuredHeight();
        	
        	ViewGroup.LayoutParams params = mListView.getLayoutParams();
        	// Five rows plus two pixels: a 40px row gives (40 + 0) * 5 + 2 = 202px, and the
        	// remaining labels scroll.
        	params.height = (itemHeight + mListView.getDividerHeight() )*5 + 2;
        	mListView.setLayoutParams(params);
        } 
        
		this.setContentView(mProfessorView);
		
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT); 

		
  
        // An alpha of 0xb0 over black gives a translucent dark backdrop behind the list.
        ColorDrawable dw = new ColorDrawable(0xb0000000);  
        this.setBackgroundDrawable(dw);
        
	    this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	        
	    this.setFocusable(true);
	
	    // Dismiss when the user taps above the popup layout
	    mProfessorView.setOnTouchListener(new View.OnTouchListener() {
	            
	        public boolean onTouch(View v, MotionEvent event) {
	                
	            // The top edge of pop_layout inside the root view; touches with a smaller y fall
	            // above the visible list area.
	            int height = mProfessorView.findViewById(R.id.pop_layout).getTop();
	            int y=(int) event.getY();
	            if(event.getAction()==MotionEvent.ACTION_UP){
		            if(y<height){
		            	dismiss();
		            }
	            }                 
	            // Returns true for every event, so touches on the root view are consumed even when
	            // the popup is not dismissed.
	            return true;
	        }
	    });	  
	}
	
	/**
	 * Adapter over PROFESSOR. getItem returns null, so click listeners should work from the
	 * position or the row view, not from the item.
	 */
	class SimpleProfessorAdapter extends BaseAdapter
    { 	
		private LayoutInflater inflater;

         
        public SimpleProfessorAdapter( Context context){
            inflater = LayoutInflater.from(context);
        }
         
        @Override
        public int getCount() {
            return PROFESSOR.length;
        }
 
        @Override
        public Object getItem(int position) {
            return null;
        }
 
        @Override
        public long getItemId(int position) {
            return position;
        }

		private TextView professorItem;
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder viewHolder;
            // A recycled row carries its ViewHolder as a tag, so the TextView lookup happens only
            // once per row view.
            if (convertView == null) {
            	viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.select_professor_item, null);
                viewHolder.professor = (TextView) convertView.findViewById(R.id.item_professor);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            viewHolder.professor.setText(PROFESSOR[position]); 
            return convertView;
        }

        public final class ViewHolder {
        	TextView professor;
        }
         
    }

}
