/*
 * Lets list rows show more than SimpleAdapter's plain text bindings. SimpleAdapter first binds the
 * from/to columns. getView then reads the same row map and applies optional keys: a background
 * colour, images loaded from file paths into fixed view ids, and extra title texts. getItemId
 * reads each row's "id" string, so every row must carry a numeric id.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import hk.dorlatra.parent.wss.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolAppAdapter extends SimpleAdapter {

	ArrayList _data;
	Context ctx;
	
	public SchoolAppAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		// Keeps the same list the base class binds, so positions here line up with super.getView;
		// callers must pass an ArrayList.
		_data = (ArrayList) data;
		ctx = context;
	}
	
	@Override
	 public long getItemId(int position)
	 {
		// Parses "id" as an int, e.g. "42" gives 42; a missing or non-numeric id throws.
		return Integer.valueOf((String) ((HashMap) _data.get(position)).get("id")).intValue();			 
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent){
	   View v = super.getView(position, convertView, parent);
	   HashMap<String,String> map = (HashMap)_data.get(position);
	   // bgColor must be in a form Color.parseColor accepts, such as "#RRGGBB"; the text is
	   // cleared so only the colour shows.
	   if (map.get("bgColor")!=null){
		   TextView tv = (TextView) v.findViewById(R.id.bgColor);
		   tv.setBackgroundColor(Color.parseColor(map.get("bgColor")));
		   tv.setText("");
	   }
	   
	   // Numeric values are resource ids; anything else is loaded as an image file path
	   if (map.get("image")!=null && ! map.get("image").matches("\\d+?")) {	
		   // matches needs the whole value to be digits. A decode failure is only logged, which
		   // leaves whatever the base binding put in ItemImage.
		   try {
		   Bitmap myBitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), Uri.fromFile(new File(map.get("image"))));
	       ImageView myImage = (ImageView) v.findViewById(R.id.ItemImage);
	       myImage.setImageBitmap(myBitmap);	    
		   }catch(Exception e){
		   	    Log.i("schoolapp", "getImage Error from: "+map.get("image"), e);
		   }

	   }
	   
	   // photo is always treated as a file path and targets the same ItemImage, so when both image
	   // and photo are set, the photo is shown.
	   if (map.get("photo")!=null) {	
		   try {
		   Bitmap myBitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), Uri.fromFile(new File(map.get("photo"))));
	       ImageView myImage = (ImageView) v.findViewById(R.id.ItemImage);
	       myImage.setImageBitmap(myBitmap);	    
		   }catch(Exception e){
		   	    Log.i("schoolapp", "getImage Error from: "+map.get("photo"), e);
		   }

	   }
	   // inPicPath and outPicPath fill their own image views, so the row layout must contain those
	   // ids whenever these keys are present.
	   if (map.get("inPicPath")!=null) {	
			Log.i("schoolapp", " inPicPath="+map.get("inPicPath"));		   
		   try {
			   Bitmap myBitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), Uri.fromFile(new File(map.get("inPicPath"))));
		       ImageView myImage = (ImageView) v.findViewById(R.id.inPicPath);
		       myImage.setImageBitmap(myBitmap);	    
			   }catch(Exception e){
			   	    Log.i("schoolapp", "getImage Error from: "+map.get("inPicPath"), e);
			   }

	   }
	   if (map.get("outPicPath")!=null) {	
			Log.i("schoolapp", " outPicPath="+map.get("outPicPath"));		   
		   try {
			   Bitmap myBitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), Uri.fromFile(new File(map.get("outPicPath"))));
		       ImageView myImage = (ImageView) v.findViewById(R.id.outPicPath);
		       myImage.setImageBitmap(myBitmap);	    
			   }catch(Exception e){
			   	    Log.i("schoolapp", "getImage Error from: "+map.get("outPicPath"), e);
			   }
	   }
	   // These texts are set here rather than through from/to, and each needs its matching view in
	   // the row layout.
	   if (map.get("inTitle")!=null){
		   TextView tv = (TextView) v.findViewById(R.id.inTitle);
		   tv.setText(map.get("inTitle"));
	   }
	   if (map.get("inLate")!=null){
		   TextView tv = (TextView) v.findViewById(R.id.inLate);
		   tv.setText(map.get("inLate"));
	   }
	   if (map.get("outTitle")!=null){
		   TextView tv = (TextView) v.findViewById(R.id.outTitle);
		   tv.setText(map.get("outTitle"));
	   }
	   
	   return v;	   
	 }	 
	 	 
}
