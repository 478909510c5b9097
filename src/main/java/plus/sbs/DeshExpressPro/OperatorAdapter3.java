/*
 * Binds operator name and code pairs to rows with a name and a logo. On each bind it looks for a
 * PNG named after the normalized operator name in the app's images folder under external storage,
 * and shows it if present. Otherwise up to three initials are drawn with TextDrawable over a
 * default background. The code is parsed to an int and set as the image view's id.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.File;
import java.util.ArrayList;

public class OperatorAdapter3 extends RecyclerView.Adapter<OperatorAdapter3.OperatorViewHolder> {

	private ArrayList<NameCodeItem> items = new ArrayList<NameCodeItem>();
	private String imageDirectory;
	private Context context;

	public OperatorAdapter3(Context context, ArrayList<NameCodeItem> items) {

		this.context = context;

		this.items =items;
		// Same folder layout as the country list: <external
		// storage>/Android/data/<package>/images.
		imageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/images";

	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(OperatorViewHolder holder, int position) {

        // Get element from your dataset at this position and replace the contents of the view with that element
		NameCodeItem item = items.get(position);

		String operatorCode = item.getCode();
		String operatorName = item.getName();

		// The code must be a decimal integer string; otherwise Integer.parseInt throws
		// NumberFormatException and binding fails.
		holder.imageView.setId(Integer.parseInt(operatorCode));
		holder.nameText.setText(operatorName);

        holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.operator_default_color));

        // check image availability
        operatorName = operatorName.toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");
        // Spaces, hyphens and underscores are removed after lowercasing, so "My Net-Co_1" looks
        // for "mynetco1.png".
        String operatorImageFile = imageDirectory + "/" + operatorName + ".png";

        File imageFile = new File(operatorImageFile);

        // Existence is checked on every bind, and the file is decoded synchronously at full size.
        if (imageFile.exists()) {

            holder.imageView.setBackgroundResource(R.drawable.button_background_operator);
            holder.imageView.setImageBitmap(BitmapFactory.decodeFile(operatorImageFile));
            // Padding is set in both branches, 8 for a logo and 20 for initials, so recycled views
            // are reset to match their content.
            holder.imageView.setPadding(8, 8, 8, 8);

        }
        else {
            holder.imageView.setBackgroundResource(R.drawable.button_background_operator_defult);

            // no image: draw up to the first three letters of the name instead
            String initials = item.getName().replaceAll(" ", "");
            // Unlike the file name, the initials have only spaces removed: "My Net-Co_1" gives
            // "MyN", and names shorter than three characters are kept whole.
            initials = initials.substring(0, Math.min(3, initials.length()));

            TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();

            builder.textColor(0xffffffff);
            builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            builder.bold();

            // A rectangle fill color of 0 is transparent, leaving the default background visible
            // behind the white text.
            TextDrawable drawable = builder.endConfig().buildRect(initials, 0);
            holder.imageView.setImageDrawable(drawable);
            holder.imageView.setPadding(20, 20, 20, 20);

        }




	}


	// Create new views (invoked by the layout manager)
	@Override
	public OperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// create a new view
		ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_operator, parent, false);

		OperatorViewHolder viewHolder = new OperatorViewHolder(itemView);
		return viewHolder;

	}

    // Provide a reference to the views for each data item
	public class OperatorViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
		public TextView nameText;

		public OperatorViewHolder(View view) {
			super(view);

            imageView = (ImageView) view.findViewById(R.id.operator_image);
            nameText = (TextView) view.findViewById(R.id.operator_name);

		}

	}
}
