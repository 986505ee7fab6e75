/*
 * A TextView that accepts every drag event it is offered. It takes part in drag-and-drop but
 * performs no action for any drag event. All three constructors end in setListeners, so each way
 * of building the view goes through the same setup.
 */
package biz.Velvovex.AMandalArt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.TextView;

public class DraggableTextView extends TextView {

	public DraggableTextView(Context context) {
		super(context);
		setListeners();
		
	}

	public DraggableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setListeners();
		
	}

	public DraggableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setListeners();
		
	}

	private void setListeners() {
		
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		switch(event.getAction()) {
	     case DragEvent.ACTION_DRAG_STARTED:
	    	 break;
	
	     case DragEvent.ACTION_DRAG_ENDED:
	    	 break;
	     default:
	    	break;
	     }
        // Answering true to ACTION_DRAG_STARTED is what keeps this view receiving the later events
        // of the drag.
        return true;
	}

}
