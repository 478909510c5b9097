/*
 * Binds country name and code pairs to rows with a name and an image. On each bind it looks in the
 * app's images folder under external storage for a PNG named after the country name, lowercased
 * with spaces removed. If the file exists it is decoded and shown; otherwise up to three initials
 * are drawn with TextDrawable over a default background. The country code is parsed and set as the
 * image view's id.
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

public class CountryAdapter2 extends RecyclerView.Adapter<CountryAdapter2.CountryViewHolder> {

	private ArrayList<NameCodeItem> items = new ArrayList<NameCodeItem>();
	/**
	 * Built once in the constructor as <external storage>/Android/data/<package>/images.
	 */
	private String imageDirectory;
	private Context context;

	public CountryAdapter2(Context context, ArrayList<NameCodeItem> items) {

		this.context = context;

		this.items =items;
		imageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/images";

	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(CountryViewHolder holder, int position) {

        // Get element from your dataset at this position and replace the contents of the view with that element
		NameCodeItem item = items.get(position);

		String countryCode = item.getCode();
		String countryName = item.getName();

		// setId needs an int: a code such as "050" becomes 50, and a non-numeric code throws
		// NumberFormatException.
		holder.imageView.setId(Integer.parseInt(countryCode));
		holder.nameText.setText(countryName);

        // The color is set on every bind, so a recycled row does not carry over a color from an
        // earlier binding.
        holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.country_default_color));

        // check image availability
        countryName = countryName.toLowerCase().replaceAll(" ", "");
        // For example, "United States" becomes "unitedstates.png" in imageDirectory; only spaces
        // are stripped, so other punctuation stays in the file name.
        String countryImageFile = imageDirectory + "/" + countryName + ".png";

        File imageFile = new File(countryImageFile);

        // The check runs on every bind, and the file is decoded synchronously at full size by
        // BitmapFactory.decodeFile.
        if (imageFile.exists()) {

            holder.imageView.setBackgroundResource(R.drawable.button_background_country);
            holder.imageView.setImageBitmap(BitmapFactory.decodeFile(countryImageFile));
            // Padding is set in both branches so a recycled view matches its content: 8 around a
            // picture and 20 around initials.
            holder.imageView.setPadding(8, 8, 8, 8);

        }
        else {
            holder.imageView.setBackgroundResource(R.drawable.button_background_country_defult);

            // no image: draw up to the first three letters of the name instead
            String initials = item.getName().replaceAll(" ", "");
            // Math.min keeps substring in range for short names: "United States" gives "Uni", "UK"
            // stays "UK", and an empty name gives an empty string.
            initials = initials.substring(0, Math.min(3, initials.length()));

            TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();

            builder.textColor(0xffffffff);
            builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            builder.bold();

            // A shape color of 0 is fully transparent as an ARGB int, so the background resource
            // shows behind the opaque white initials.
            TextDrawable drawable = builder.endConfig().buildRect(initials, 0);
            holder.imageView.setImageDrawable(drawable);
            holder.imageView.setPadding(20, 20, 20, 20);

        }




	}


	// Create new views (invoked by the layout manager)
	@Override
	public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// create a new view
		ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_country, parent, false);

		CountryViewHolder viewHolder = new CountryViewHolder(itemView);
		return viewHolder;

	}

    // Provide a reference to the views for each data item
	public class CountryViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
		public TextView nameText;

		public CountryViewHolder(View view) {
			super(view);

            imageView = (ImageView) view.findViewById(R.id.country_image);
            nameText = (TextView) view.findViewById(R.id.country_name);

		}

	}
}
