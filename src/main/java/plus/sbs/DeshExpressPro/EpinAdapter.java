/*
 * Shows e-PIN services as tiles, each with an icon and a name. Each tile looks for a PNG file
 * under the app's images folder on external storage, named after the service. If the file exists
 * it is decoded and shown; otherwise a rectangle with the first letters of the name is drawn in
 * its place.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.File;
import java.util.ArrayList;

public class EpinAdapter extends RecyclerView.Adapter<EpinAdapter.EpinHolder> {

	private ArrayList<EPinService> epins = new ArrayList<EPinService>();
	private String imageDirectory;

	public EpinAdapter(Context context, ArrayList<EPinService> epins) {
		this.epins = epins;
		// Built once from the external storage root and the package name, giving
		// ".../Android/data/<package>/images".
		imageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + 
        		"/Android/data/"+context.getPackageName()+"/images";
	}
	
	@Override
	public int getItemCount() {
		return (epins != null ? epins.size() : 0);
	}

	@Override
	public void onBindViewHolder(EpinHolder epinHolder, int i) {
		EPinService epin = epins.get(i);
		String epinId = epin.getId();
		String epinName = epin.getName();
		
		// The id must parse as an integer or this throws NumberFormatException; the image view
		// then carries the service id as its view id.
		epinHolder.imageView.setId(Integer.parseInt(epinId));
		epinHolder.nameView.setText(epinName);
		
		// The file name drops case, spaces, hyphens and underscores, so "Top-Up Card" looks up
		// "topupcard.png".
		String modifiedEpinName = epinName.toLowerCase().replaceAll(" ", "");
		modifiedEpinName = modifiedEpinName.replaceAll("-", "");
		modifiedEpinName = modifiedEpinName.replaceAll("_", "");
		String pathName = imageDirectory+ "/" + modifiedEpinName + ".png";
		File imgFile = new File(pathName);
		
		if(imgFile.exists()) {
			epinHolder.imageView.setBackgroundResource(R.drawable.button_background);
			Bitmap myBitmap = BitmapFactory.decodeFile(pathName);
			epinHolder.imageView.setImageBitmap(myBitmap);
			// Less padding than the letter icon gets, so the bitmap fills more of the tile.
			epinHolder.imageView.setPadding(8, 8, 8, 8);
		} else {
			epinHolder.imageView.setBackgroundResource(R.drawable.button_background);
			// Spaces are removed before cutting, so "Top-Up Card" becomes "Top-UpCard" and the
			// label is "Top".
			String imageName = epin.getName().replaceAll(" ", "").substring(0, Math.min(3, epin.getName().replaceAll(" ", "").length()));
			
			// letter icon built from the first three characters of the name (all of a shorter one)
			TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
			builder.textColor(Color.WHITE);
			builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
			builder.bold();
			TextDrawable textDrawable = builder.endConfig().buildRect(imageName, 0);
			epinHolder.imageView.setImageDrawable(textDrawable);
			epinHolder.imageView.setPadding(20, 20, 20, 20);
		}
	}

	@Override
	public EpinHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
        		.inflate(R.layout.item_row_epin, parent, false);
        return new EpinHolder(view);
	}
	
	public class EpinHolder extends RecyclerView.ViewHolder {
		public ImageView imageView;
		public TextView nameView;
		
		public EpinHolder(View view) {
			super(view);
			imageView = view.findViewById(R.id.epin_image);
			nameView = view.findViewById(R.id.epin_name);
		}
	}

}
